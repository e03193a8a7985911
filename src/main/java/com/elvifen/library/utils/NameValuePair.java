package com.elvifen.library.utils;

/**
 * A name and a value, used for query parameters and http headers. The value may be null.
 */
public class NameValuePair
{
    public final String name;

    public final String value;

    public NameValuePair(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString()
    {
        return name + "=" + value;
    }
}
