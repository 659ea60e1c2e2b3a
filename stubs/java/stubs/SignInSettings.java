// Part of the sign-in stand-ins (Facebook, SocialAuth): the sign-in services cannot be had here, so a
// sign-in answers with the person in a settings file, read afresh at each sign-in.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** The person a sign-in answers with: stubs/signin.properties, or the file the system property velmenix.signin names. */
public final class SignInSettings {
    public static final String PROPERTY = "velmenix.signin";
    public static final String DEFAULT_FILE = "stubs/signin.properties";

    public final String firstName;
    public final String lastName;
    public final String email;
    public final String id;
    public final String link;
    public final int friendsCount;

    private SignInSettings(Properties p) {
        firstName = p.getProperty("firstName", "");
        lastName = p.getProperty("lastName", "");
        email = p.getProperty("email", "");
        id = p.getProperty("id", "");
        link = p.getProperty("link", "");
        friendsCount = Integer.parseInt(p.getProperty("friendsCount", "0").trim());
    }

    public static SignInSettings read() {
        File file = new File(System.getProperty(PROPERTY, DEFAULT_FILE));
        Properties p = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read the sign-in settings " + file.getAbsolutePath(), e);
        }
        return new SignInSettings(p);
    }

    public String name() {
        return (firstName + " " + lastName).trim();
    }
}
