/*
 * Selects user preference fields as a bit set, each field owning the bit 1 << code, and renders
 * the selection as a text list. toString returns all while the isAll flag is set, and otherwise
 * the names of the set fields joined by commas in declaration order. with and without change the
 * object and return it for chaining.
 */
package com.lorvino.chatlearn.api.v1.model;

public class PreferencesFields {
	/**
	 * A shared instance; with and without modify it in place, so changing ALL changes it for every
	 * user of this field.
	 */
	public static PreferencesFields ALL = new PreferencesFields().andAll();

	public enum Field {
		Id             (1, "id"),
		FacebookId     (2, "fbid"),
		Login          (3, "login"),
		Sex            (4, "sex"),
		FirstName      (5, "first_name"),
		LastName       (6, "last_name"),
		Nickname       (7, "nickname"),
		AvatarLink     (8, "avatar_link"),                
		Birth          (9, "birth"),
		NativeLanguage (10, "native_language"),
		ChatLanguage   (11, "chat_language"),
		ChatWith       (12, "chat_with"),                 
		ShowSex        (13, "show_sex"),                  
		MinAge         (14, "min_age"),                   
		MaxAge         (15, "max_age"),                   
		SearchLimit    (16, "search_limit"),              
		TranslateActive(17, "translate_active"),          
		TranslateFrom  (18, "translate_from"),            
		TranslateTo    (19, "translate_to"),              
		Score          (20, "score"),                     
		Created        (21, "created"),                   
		Updated        (22, "updated"),                   
		Status         (23, "status"),                    
		EMail          (24, "email"),
		Blur           (25, "blur"),
		Products       (26, "products"),
		StarProducts   (27, "star_products");
		
		private int code;
		private String name;
		
		Field(int code, String name){ this.code = code; this.name = name; }
		public int code(){ return code; }
		/**
		 * Codes run from 1 to 27, so bits 1 to 27 are used and bit 0 never is; Id and Sex together
		 * give 2 | 16 = 18.
		 */
		public int mask(){ return 1 << code(); }
		public String toString(){ return name; }
	}
	
	long mask;
	boolean isAll;
	
	public PreferencesFields(){
		this.mask = 0;
		this.isAll = false;
	}
	public PreferencesFields(Field ... fields){
		this();
		for (Field field : fields) addField(field);
	}
	
	public void addField(Field field){
		mask = mask | field.mask();
	}
	
	public void clearField(Field field){
		// Does not reset isAll, so clearing a field of an all selection still prints all; without
		// resets the flag.
		mask = mask & ~field.mask();
	}
	
	public boolean isSet(Field field){
		return (mask & field.mask()) != 0;
	}
		
	public PreferencesFields with(Field field){
		addField(field);
		return this;
	}
	
	public PreferencesFields without(Field field){
		isAll = false;
		clearField(field);
		return this;
	}
	
	public PreferencesFields andAll(){
		for (Field f : Field.values()) addField(f);
		this.isAll = true;
		return this;
	}
	
	public String toString(){
		if (isAll) return "all";
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Field f : Field.values()) {
			if (isSet(f)) {
				if (!first) sb.append(',');
				sb.append(f.toString());
				first = false;
			}
		}
		return sb.toString();
	}
	
}
