/*
 * Carries one required 64-bit id and serves as its own protostuff schema. A shared
 * DEFAULT_INSTANCE answers getSchema, getDefaultInstance and cachedSchema. writeTo emits the id as
 * field 1 and throws UninitializedMessageException when it is null. mergeFrom reads field numbers
 * until 0, and readExternal and writeExternal wrap these two methods in a length-delimited
 * GraphIOUtil stream.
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

public final class Heartbeat implements Externalizable, Message<Heartbeat>, Schema<Heartbeat>
{

    public static Schema<Heartbeat> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static Heartbeat getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared by every caller of getDefaultInstance, so setting its id affects them all.
     */
    static final Heartbeat DEFAULT_INSTANCE = new Heartbeat();

    private Long id;

    /**
     * Externalizable and newMessage both need this to make an empty instance before reading into
     * it.
     */
    public Heartbeat()
    {

    }

    public Heartbeat(
            Long id
    )
    {
        this.id = id;
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }


    public Heartbeat setId(Long id)
    {
        this.id = id;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into the current object, so an id already set survives when the stream carries
        // none.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<Heartbeat> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public Heartbeat newMessage()
    {
        return new Heartbeat();
    }

    public Class<Heartbeat> typeClass()
    {
        return Heartbeat.class;
    }

    public String messageName()
    {
        return Heartbeat.class.getSimpleName();
    }

    public String messageFullName()
    {
        return Heartbeat.class.getName();
    }

    public boolean isInitialized(Heartbeat message)
    {
        return
                message.id != null
                ;
    }

    public void mergeFrom(Input input, Heartbeat message) throws IOException
    {
        // Runs until readFieldNumber returns 0 at the end of the message. If field 1 appears
        // twice, the last id read is kept.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    message.id = input.readUInt64();
                    break;
                default:
                    // Any field other than 1 is given back to the input to handle.
                    input.handleUnknownField(number, this);
            }
        }
    }


    public void writeTo(Output output, Heartbeat message) throws IOException
    {
        // The check runs before anything is written, so a heartbeat without an id produces no
        // output.
        if(message.id == null)
            throw new UninitializedMessageException(message);
        output.writeUInt64(1, message.id, false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "id";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // Unknown names give 0, which is never the number of a field.
        return number == null ? 0 : number.intValue();
    }

    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("id", 1);
    }

    @Override
    public String toString() {
        return "Heartbeat{" +
                "id=" + id +
                '}';
    }
}
