/*
 * Pairs a sender and a receiver user id, read from and written as a code such as 12-34, which
 * gives from 12 and to 34. negate and negating swap this object in place, while Negated returns a
 * swapped copy and leaves this one unchanged.
 */
package com.lorvino.chatlearn.api.v1.model;

public class Conversation {
	
	UserId from;
	UserId to;
	
	public Conversation(String code){ from_string(code); }
	
	public Conversation(UserId f, UserId t){
		this.from = f; this.to = t;
	}
	
	public void negate(){
		UserId temp = from;
		from = to; to = temp;
	}
	
	public Conversation negating(){
		negate();
		return this;
	}
	
	public Conversation Negated(){
		return new Conversation(to, from);
	}
	
	public void from_string(String code){
		String[] parts = code.split("-");
		long left = Long.parseLong(parts[0]);
		long right = Long.parseLong(parts[1]);
		this.from = new UserId(left);
		this.to = new UserId(right);
	}
	
	public UserId from() { return from; }
	public UserId to() { return to; }
	
	public String toString(){
		return String.format("%s-%s", from.id(), to.id()); 
	}

}
