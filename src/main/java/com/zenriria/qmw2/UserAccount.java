/*
 * Serializable user profile holding a name, an age and four skill and goal scores, which all start
 * at zero.
 */
package com.zenriria.qmw2;

import java.io.Serializable;

public class UserAccount implements Serializable {

	public String name;
	public int age;
	public int readingSkill, writingSkill, readingGoal, writingGoal;
	
	public UserAccount (String userName, int userAge){
		name = userName;
		age = userAge;
		readingSkill = 0;
		writingSkill = 0;
		readingGoal = 0;
		writingGoal = 0;
		
	}
	
	/**
	 * Compares name and age only; the skill and goal scores play no part.
	 */
	public boolean Equals (UserAccount inputUser) {
		if (this.name.equals(inputUser.name) && this.age == inputUser.age ){
			return true;
		}
		else return false;
		
		
	}
		

}
