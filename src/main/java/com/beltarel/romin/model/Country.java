/*
 * Pairs a country name with two code strings. There are no setters, but the fields are
 * package-private, so other classes in this package can still reassign them directly.
 */
package com.beltarel.romin.model;

public class Country {

	String name;
	String code;
	String shortForm;

	public Country(String name, String code,String shortForm) {
		super();
		this.name = name;
		this.code = code;
		this.shortForm = shortForm;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getShortForm() {
		return shortForm;
	}
}
