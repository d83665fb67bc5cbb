package com.veldaren.rocketl.customcontent.productivity.email.vo;

import java.util.Objects;

/** A recipient typed or picked in a recipients field: a phone number or an e-mail address. */
public class Recipient {
    private final String value;

    public Recipient(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Recipient && Objects.equals(value, ((Recipient) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
