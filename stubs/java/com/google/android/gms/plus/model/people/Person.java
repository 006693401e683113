/*
 * Stand-in for Google Play services: com.google.android.gms.plus.model.people.Person, a Google+ profile
 * (id, name, profile image).
 */
package com.google.android.gms.plus.model.people;

/**
 * A plain class with a public constructor in this stub; in Play services, Person and its Name and
 * Image are interfaces that apps do not construct.
 */
public class Person {

	public static class Name {
		private final String givenName;
		private final String familyName;

		public Name(String givenName, String familyName) {
			this.givenName = givenName;
			this.familyName = familyName;
		}

		public String getGivenName() {
			return givenName;
		}

		public String getFamilyName() {
			return familyName;
		}
	}

	public static class Image {
		private final String url;

		public Image(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	private final String id;
	private final Name name;
	private final Image image;

	public Person(String id, Name name, Image image) {
		this.id = id;
		this.name = name;
		this.image = image;
	}

	public String getId() {
		return id;
	}

	public Name getName() {
		return name;
	}

	public Image getImage() {
		return image;
	}
}
