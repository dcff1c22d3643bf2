/*
 * Mutable holder for one question row, filled one field at a time through setters. It declares no
 * getters and no constructor arguments, so any field that is never set keeps its Java default.
 */
package com.evtevio.spiraapps.db;

/**
 * One multiple-choice question: the question, its answer and three wrong answers.
 */
public class McqData {

    /**
     * The serial is kept as text, not as a number.
     */
    private String serial;
    private String question;
    private String answer;
    /**
     * Whether the question belongs to the study plan; it is false until it is set.
     */
    private boolean inStudyPlan;
    private String wrongAnswer1;
    private String wrongAnswer2;
    private String wrongAnswer3;

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setInStudyPlan(boolean inStudyPlan) {
        this.inStudyPlan = inStudyPlan;
    }

    public void setWrongAnswer1(String wrongAnswer1) {
        this.wrongAnswer1 = wrongAnswer1;
    }

    public void setWrongAnswer2(String wrongAnswer2) {
        this.wrongAnswer2 = wrongAnswer2;
    }

    public void setWrongAnswer3(String wrongAnswer3) {
        this.wrongAnswer3 = wrongAnswer3;
    }
}
