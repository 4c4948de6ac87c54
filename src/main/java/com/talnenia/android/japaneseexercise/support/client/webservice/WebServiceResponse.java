package com.talnenia.android.japaneseexercise.support.client.webservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The bodies that JEWebService's calls answer with, read by the Jackson converter.
 */
public final class WebServiceResponse {

    private WebServiceResponse() {
    }

    /** The answer of a call that only succeeds or fails. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RequestResponse {
        public boolean success;
        public String message;
    }

    /** The signed-in user's profile, under "result". */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProfileResponse extends RequestResponse {
        public Profile result;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Profile {
            public int id;
            public String username;
            public String nickname;
            public String name;
            public String firstname;
            public String lastname;
            public String avatar_name;
            public String locale;
            public String language;
            public boolean policy_agreed;
        }
    }
}
