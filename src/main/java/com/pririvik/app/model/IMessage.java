/*
 * Contract for objects that expose their message as an array of strings.
 */
package com.pririvik.app.model;

public interface IMessage {

    String[] getMessageArray();

}
