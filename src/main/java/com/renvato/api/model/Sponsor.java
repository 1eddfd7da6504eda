/*
 * Holds a sponsor's numeric id, logo and name, bound to the JSON keys id, logo and name through
 * the annotated setters and getters, and Serializable so the whole object can be stored or passed
 * on.
 */
package com.renvato.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;

public class Sponsor implements Serializable {
    private static final long serialVersionUID = 7110991781268947989L;

    private int mId;
    private String mLogo;
    private String mName;

    @JsonSetter("id")
    public void setId(int id) {
        mId = id;
    }

    @JsonProperty("id")
    public int getId() {
        return mId;
    }

    @JsonSetter("logo")
    public void setLogo(String logo) {
        mLogo = logo;
    }

    @JsonProperty("logo")
    public String getLogo() {
        return mLogo;
    }

    @JsonSetter("name")
    public void setName(String name) {
        mName = name;
    }

    @JsonProperty("name")
    public String getName() {
        return mName;
    }
}
