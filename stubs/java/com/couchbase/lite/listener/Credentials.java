// Stand-in for com.couchbase.lite.listener.Credentials of Couchbase Lite's listener module (its
// server is Android-only): the user name and password that LiteListener asks for.
package com.couchbase.lite.listener;

public class Credentials {

    private final String login;
    private final String password;

    public Credentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
