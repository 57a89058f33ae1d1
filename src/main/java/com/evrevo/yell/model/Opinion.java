/*
 * A user's opinion: its text, a set of words and the author.
 */
package com.evrevo.yell.model;

import java.util.HashSet;

public class Opinion {
    public String text;
    public HashSet<String> words;
    public User user;
}
