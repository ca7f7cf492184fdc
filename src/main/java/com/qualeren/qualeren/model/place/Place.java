/*
 * Jackson binding for an autocomplete prediction whose terms are split so the last two form the
 * city and all earlier ones form the address.
 */
package com.qualeren.qualeren.model.place;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(value={"reference", "types", "id", "matched_substrings", "description"})
public class Place {
	private List<Term> terms;
	private String placeId;
	
	public String getId() {
		return placeId;
	}
	
	public String getAddress() {
		// With terms a, b and c, the address is "a" and the city is "b, c"; with two or fewer
		// terms, the address is empty and the city gets all of them.
		return join(terms.subList(0, terms.size() - 2 > 0? terms.size() - 2 : 0));
	}
	
	public String getCity() {
		return join(terms.subList(terms.size() - 2 > 0? terms.size() - 2 : 0, terms.size()));
	}
	
	private static String join(final List<Term> strings) {
		String txt = "";
		
		for (final Term s : strings) {
			txt += ", " + s.value;
		}
		
		return txt.replaceFirst(", ", "");
	}
	
	@JsonIgnoreProperties("offset")
	private static class Term {
		private String value;
	}
}
