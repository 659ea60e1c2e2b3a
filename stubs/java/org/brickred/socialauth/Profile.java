// Stand-in for SocialAuth's Profile: the sign-in service cannot be had here; SocialAuthAdapter's stand-in
// fills it from the sign-in settings.
package org.brickred.socialauth;

public class Profile {
    private final String firstName;
    private final String lastName;
    private final String validatedId;
    private final String email;

    public Profile(String firstName, String lastName, String validatedId, String email) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.validatedId = validatedId;
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** The person's id at the provider. */
    public String getValidatedId() {
        return validatedId;
    }

    public String getEmail() {
        return email;
    }
}
