/*
 * Holds an OAuth token with its secret, and converts the pair to and from one "token:secret"
 * string, which toString writes and parse reads.
 */
package app.account;

public class OAuthToken {
    
    public static class TokenFormatException extends Exception {

        public TokenFormatException(String message) {
            super(message);
        }
    }
    
    public final String token;
    public final String tokenSecret;
    
    public OAuthToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }
    
    public static OAuthToken parse(String oauthToken) throws TokenFormatException {
        // Only the first colon splits the string: "a:b:c" gives secret "b:c", while a string with
        // no colon throws.
        String[] parts = oauthToken.split(":", 2);
        if (parts.length != 2) {
            throw new TokenFormatException("Unable to parse OAuth token " + oauthToken);
        }
        return new OAuthToken(parts[0], parts[1]);
    }
    
    @Override
    public String toString() {
        return token + ":" + tokenSecret;
    }

}
