package com.lorvino.chatlearn.api.v1.model;

/**
 * A user's id on the server. Immutable; 0 means no user.
 */
public class UserId
{
	/** The id 0, used where a request has no partner. */
	public static final UserId Empty = new UserId(0L);

	private final long id;

	public UserId(long id_)
	{
		id = id_;
	}

	public UserId(int id_)
	{
		id = id_;
	}

	/**
	 * Expects decimal text; surrounding spaces are ignored. Null or non-numeric text throws
	 * NumberFormatException.
	 */
	public UserId(String id_)
	{
		if (id_ == null)
			throw new NumberFormatException("null user id");
		id = Long.parseLong(id_.trim());
	}

	public long id() { return id; }

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof UserId) && ((UserId) o).id == id;
	}

	@Override
	public int hashCode()
	{
		return (int) (id ^ (id >>> 32));
	}

	/** The id as decimal text, as the server expects it. */
	@Override
	public String toString()
	{
		return Long.toString(id);
	}
}
