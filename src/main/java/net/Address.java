package net;

/**
 * The host that a call goes to; the dispatcher counts running calls per host.
 */
public final class Address {
    public final String host;

    public Address(String host) {
        this.host = host;
    }
}
