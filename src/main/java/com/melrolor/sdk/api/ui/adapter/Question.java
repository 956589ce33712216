/*
 * Holds one FAQ entry's id and question text; QuestionAdapter uses only the text, as the label of
 * a row.
 */
package com.melrolor.sdk.api.ui.adapter;

/**
 * One question of the customer-service FAQ list.
 */
public class Question {
    private String id;
    private String question;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }
}
