package com.hp.uca.expert.alarm;

/**
 * Stand-in for the engine's internal alarm. It is an alarm kept inside the engine that stands for
 * a public alarm, whose source identifier it remembers.
 */
public class InternalAlarm extends Alarm {

    private String sourceIdentifierReference;

    /** Returns the source identifier of the public alarm this one stands for. */
    public String getSourceIdentifierReference() { return sourceIdentifierReference; }

    /** Sets the source identifier of the public alarm this one stands for. */
    public void setSourceIdentifierReference(String value) { sourceIdentifierReference = value; }
}
