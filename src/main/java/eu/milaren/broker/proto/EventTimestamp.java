/*
 * Holds a required 64-bit local time and an optional counterparty time, and the class is also its
 * own protostuff schema. writeTo refuses a missing local time and leaves out a null counterparty
 * time. mergeFrom reads fields by number until it sees 0. Java serialization passes both through
 * length-delimited GraphIOUtil calls. A shared DEFAULT_INSTANCE answers every schema request, and
 * the schema methods only touch the message passed to them, never their own fields.
 */
package eu.milaren.broker.proto;

import io.protostuff.GraphIOUtil;
import io.protostuff.Input;
import io.protostuff.Message;
import io.protostuff.Output;
import io.protostuff.Schema;
import io.protostuff.UninitializedMessageException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class EventTimestamp implements Externalizable, Message<EventTimestamp>, Schema<EventTimestamp>
{

    public static Schema<EventTimestamp> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static EventTimestamp getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * getSchema, getDefaultInstance and cachedSchema all return this one instance. It also has
     * setters, so changing its fields changes what every caller of getDefaultInstance sees.
     */
    static final EventTimestamp DEFAULT_INSTANCE = new EventTimestamp();

    private Long localTime;
    private Long counterpartyTime;

    /**
     * Externalizable and newMessage both need a public no-argument constructor to build an empty
     * instance before reading into it.
     */
    public EventTimestamp()
    {

    }

    public EventTimestamp(
            Long localTime
    )
    {
        this.localTime = localTime;
    }

    // getters and setters

    // localTime

    public Long getLocalTime()
    {
        return localTime;
    }


    public EventTimestamp setLocalTime(Long localTime)
    {
        this.localTime = localTime;
        return this;
    }

    // counterpartyTime

    public Long getCounterpartyTime()
    {
        return counterpartyTime;
    }


    public EventTimestamp setCounterpartyTime(Long counterpartyTime)
    {
        this.counterpartyTime = counterpartyTime;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object rather than replacing it, so a field absent from the stream
        // keeps its current value.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<EventTimestamp> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public EventTimestamp newMessage()
    {
        return new EventTimestamp();
    }

    public Class<EventTimestamp> typeClass()
    {
        return EventTimestamp.class;
    }

    public String messageName()
    {
        return EventTimestamp.class.getSimpleName();
    }

    public String messageFullName()
    {
        return EventTimestamp.class.getName();
    }

    /**
     * Only localTime is required; counterpartyTime may stay null.
     */
    public boolean isInitialized(EventTimestamp message)
    {
        return
                message.localTime != null
                ;
    }

    public void mergeFrom(Input input, EventTimestamp message) throws IOException
    {
        // The loop ends only when readFieldNumber returns 0 at the end of the message. If a field
        // appears twice, the later value overwrites the earlier one.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    message.localTime = input.readUInt64();
                    break;
                case 2:
                    message.counterpartyTime = input.readUInt64();
                    break;
                default:
                    // Any number other than 1 or 2 is handed back to the input to deal with, and
                    // the loop goes on with the next field.
                    input.handleUnknownField(number, this);
            }
        }
    }


    public void writeTo(Output output, EventTimestamp message) throws IOException
    {
        if(message.localTime == null)
            throw new UninitializedMessageException(message);
        output.writeUInt64(1, message.localTime, false);

        // When counterpartyTime is null nothing is written for field 2, and reading the result
        // back leaves it null.
        if(message.counterpartyTime != null)
            output.writeUInt64(2, message.counterpartyTime, false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "localTime";
            case 2: return "counterpartyTime";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // Unknown names map to 0, a number no field uses.
        return number == null ? 0 : number.intValue();
    }

    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("localTime", 1);
        __fieldMap.put("counterpartyTime", 2);
    }

    @Override
    public String toString() {
        return "EventTimestamp{" +
                "localTime=" + localTime +
                ", counterpartyTime=" + counterpartyTime +
                '}';
    }
}
