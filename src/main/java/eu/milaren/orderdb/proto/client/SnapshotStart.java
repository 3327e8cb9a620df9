/*
 * Wraps a single required count, requestedOrders, sent as uint32 field 1 in protostuff form, with
 * the class serving as its own Schema. mergeFrom reads fields until the input returns 0. writeTo
 * throws UninitializedMessageException when the count is null, and isInitialized applies the same
 * null check. Java serialization goes through GraphIOUtil with the shared DEFAULT_INSTANCE as the
 * schema.
 */
package eu.milaren.orderdb.proto.client;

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
import java.util.HashMap;

public final class SnapshotStart 
implements Externalizable, Message<SnapshotStart>, Schema<SnapshotStart>
{

    public static Schema<SnapshotStart> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static SnapshotStart getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared by getSchema, getDefaultInstance and cachedSchema. Its count stays null, so it is not
     * initialized and writeTo would reject it.
     */
    static final SnapshotStart DEFAULT_INSTANCE = new SnapshotStart();

    

    /**
     * Boxed so that null means unset. Read as uint32 into an int, a wire value of 4294967295 comes
     * back as -1.
     */
    private Integer requestedOrders;

    public SnapshotStart()
    {
        
    }

    // constructor

    public SnapshotStart(
        Integer requestedOrders
    )
    {
        // Sets the only required field; a null argument still leaves the message uninitialized.
        this.requestedOrders = requestedOrders;
    }

    @Override
    public String toString()
    {
        return "SnapshotStart{" + "requestedOrders=" + requestedOrders + '}';
    }

    // getters and setters

    // requestedOrders

    public Integer getRequestedOrders()
    {
        return requestedOrders;
    }

    public SnapshotStart setRequestedOrders(Integer requestedOrders)
    {
        this.requestedOrders = requestedOrders;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<SnapshotStart> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public SnapshotStart newMessage()
    {
        return new SnapshotStart();
    }

    public Class<SnapshotStart> typeClass()
    {
        return SnapshotStart.class;
    }

    public String messageName()
    {
        return SnapshotStart.class.getSimpleName();
    }

    public String messageFullName()
    {
        return SnapshotStart.class.getName();
    }

    public boolean isInitialized(SnapshotStart message)
    {
        // The single required field decides initialization on its own.
        return
            message.requestedOrders != null;
    }

    public void mergeFrom(Input input, SnapshotStart message) throws IOException
    {
        // Loops until readFieldNumber returns 0. A repeated field 1 overwrites the earlier value,
        // so the last one wins.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    message.requestedOrders = input.readUInt32();
                    break;

                default:
                    // Every number other than 1 is left to the input's handleUnknownField.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, SnapshotStart message) throws IOException
    {
        // Checked before anything is written, so a null count produces no output at all, only the
        // exception.
        if(message.requestedOrders == null)
            throw new UninitializedMessageException(message);
        output.writeUInt32(1, message.requestedOrders, false);

    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "requestedOrders";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // A name that is unknown or null maps to 0, which no field uses.
        return number == null ? 0 : number.intValue();
    }

    private static final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();
    static
    {
        __fieldMap.put("requestedOrders", 1);
    }

}
