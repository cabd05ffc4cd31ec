/*
 * Plain bean for the CSV tests, with an int id and three strings; the strings stay null until set.
 */
package com.obrivio.common.util.csv.example;

/**
 * Bean of the example: one line of example/people.csv.
 */
public class Person {

	/**
	 * Because id is an int, an unset id reads as 0 rather than null.
	 */
	private int id;
	private String name;
	private String birth;
	private String code;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
