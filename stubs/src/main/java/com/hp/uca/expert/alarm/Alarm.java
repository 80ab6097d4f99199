package com.hp.uca.expert.alarm;

import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.x733alarm.AlarmType;
import com.hp.uca.expert.x733alarm.NetworkState;
import com.hp.uca.expert.x733alarm.OperatorState;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;
import com.hp.uca.expert.x733alarm.ProblemState;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Stand-in for the engine's X.733 alarm. It adds the alarm attributes and named custom fields to
 * an event.
 */
public class Alarm extends Event {

    private String additionalText;
    private AlarmType alarmType;
    private NetworkState networkState = NetworkState.NOT_CLEARED;
    private OperatorState operatorState = OperatorState.NOT_ACKNOWLEDGED;
    private String originatingManagedEntity;
    private PerceivedSeverity perceivedSeverity = PerceivedSeverity.INDETERMINATE;
    private String probableCause;
    private String problemInformation;
    private ProblemState problemState = ProblemState.NOT_HANDLED;
    private Map<String, String> customFields = new HashMap<>();

    /** Creates an alarm that is not cleared, not acknowledged and not handled. */
    public Alarm() {
    }

    public String getAdditionalText() { return additionalText; }
    public void setAdditionalText(String value) { additionalText = value; }

    public AlarmType getAlarmType() { return alarmType; }
    public void setAlarmType(AlarmType value) { alarmType = value; }

    public NetworkState getNetworkState() { return networkState; }
    public void setNetworkState(NetworkState value) { networkState = value; }

    public OperatorState getOperatorState() { return operatorState; }
    public void setOperatorState(OperatorState value) { operatorState = value; }

    public String getOriginatingManagedEntity() { return originatingManagedEntity; }
    public void setOriginatingManagedEntity(String value) { originatingManagedEntity = value; }

    public PerceivedSeverity getPerceivedSeverity() { return perceivedSeverity; }
    public void setPerceivedSeverity(PerceivedSeverity value) { perceivedSeverity = value; }

    public String getProbableCause() { return probableCause; }
    public void setProbableCause(String value) { probableCause = value; }

    public String getProblemInformation() { return problemInformation; }
    public void setProblemInformation(String value) { problemInformation = value; }

    public ProblemState getProblemState() { return problemState; }
    public void setProblemState(ProblemState value) { problemState = value; }

    /** Returns the named custom fields, e.g. the one holding the recognition key (mutable). */
    public Map<String, String> getCustomFields() { return customFields; }

    /** Returns the time the alarm was raised, taken from getTimeInMilliseconds(). */
    public XMLGregorianCalendar getAlarmRaisedTime() {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(getTimeInMilliseconds());
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException("No XML datatype factory available", e);
        }
    }

    /** Returns a copy of the alarm whose collections, custom fields included, are new copies. */
    @Override
    public Alarm clone() throws CloneNotSupportedException {
        Alarm copy = (Alarm) super.clone();
        copy.customFields = new HashMap<>(customFields);
        return copy;
    }
}
