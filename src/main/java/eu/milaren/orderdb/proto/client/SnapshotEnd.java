/*
 * Carries three required uint32 counts in protostuff form: fetchedOrders, totalOrders and
 * requestedOrders, as fields 1 to 3. The class is its own Schema. mergeFrom fills whichever fields
 * appear until the input reports field 0. isInitialized reports whether all three are set, and
 * writeTo emits them in order, throwing UninitializedMessageException at the first null it meets.
 * The shared DEFAULT_INSTANCE serves as the schema for getSchema, cachedSchema and Java
 * serialization through GraphIOUtil.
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

public final class SnapshotEnd 
implements Externalizable, Message<SnapshotEnd>, Schema<SnapshotEnd>
{

    public static Schema<SnapshotEnd> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static SnapshotEnd getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared by every static accessor as the schema. Its counts stay null, so isInitialized
     * returns false for it and writeTo would reject it.
     */
    static final SnapshotEnd DEFAULT_INSTANCE = new SnapshotEnd();

    

    /**
     * Boxed so that null means not yet set. Each count travels as uint32, so a wire value above
     * 2147483647 reads back negative: 4294967295 becomes -1.
     */
    private Integer fetchedOrders;
    private Integer totalOrders;
    private Integer requestedOrders;

    public SnapshotEnd()
    {
        
    }

    // constructor

    public SnapshotEnd(
        Integer fetchedOrders,
        Integer totalOrders,
        Integer requestedOrders
    )
    {
        // Sets all three required counts at once; isInitialized returns true afterwards only if
        // none of the arguments was null.
        this.fetchedOrders = fetchedOrders;
        this.totalOrders = totalOrders;
        this.requestedOrders = requestedOrders;
    }

    @Override
    public String toString()
    {
        return "SnapshotEnd{" + "fetchedOrders=" + fetchedOrders + ", totalOrders=" + totalOrders + ", requestedOrders=" + requestedOrders + '}';
    }

    // getters and setters

    // fetchedOrders

    public Integer getFetchedOrders()
    {
        return fetchedOrders;
    }

    public SnapshotEnd setFetchedOrders(Integer fetchedOrders)
    {
        this.fetchedOrders = fetchedOrders;
        return this;
    }

    // totalOrders

    public Integer getTotalOrders()
    {
        return totalOrders;
    }

    public SnapshotEnd setTotalOrders(Integer totalOrders)
    {
        this.totalOrders = totalOrders;
        return this;
    }

    // requestedOrders

    public Integer getRequestedOrders()
    {
        return requestedOrders;
    }

    public SnapshotEnd setRequestedOrders(Integer requestedOrders)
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

    public Schema<SnapshotEnd> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public SnapshotEnd newMessage()
    {
        return new SnapshotEnd();
    }

    public Class<SnapshotEnd> typeClass()
    {
        return SnapshotEnd.class;
    }

    public String messageName()
    {
        return SnapshotEnd.class.getSimpleName();
    }

    public String messageFullName()
    {
        return SnapshotEnd.class.getName();
    }

    public boolean isInitialized(SnapshotEnd message)
    {
        // True only when all three counts are non-null, the same condition writeTo enforces by
        // throwing.
        return
            message.fetchedOrders != null
            && message.totalOrders != null
            && message.requestedOrders != null;
    }

    public void mergeFrom(Input input, SnapshotEnd message) throws IOException
    {
        // Fields may arrive in any order, and a field that appears twice keeps its last value. The
        // loop ends only when readFieldNumber returns 0.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    message.fetchedOrders = input.readUInt32();
                    break;

                case 2:
                    message.totalOrders = input.readUInt32();
                    break;

                case 3:
                    message.requestedOrders = input.readUInt32();
                    break;

                default:
                    // Any number other than 1, 2 or 3 is left to the input's handleUnknownField.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, SnapshotEnd message) throws IOException
    {
        // Each count is checked just before it is written. If totalOrders is null, the exception
        // is thrown after field 1 has already reached the output.
        if(message.fetchedOrders == null)
            throw new UninitializedMessageException(message);
        output.writeUInt32(1, message.fetchedOrders, false);

        if(message.totalOrders == null)
            throw new UninitializedMessageException(message);
        output.writeUInt32(2, message.totalOrders, false);

        if(message.requestedOrders == null)
            throw new UninitializedMessageException(message);
        output.writeUInt32(3, message.requestedOrders, false);

    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "fetchedOrders";
            case 2: return "totalOrders";
            case 3: return "requestedOrders";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // A name that is unknown or null maps to 0, a number that no field uses.
        return number == null ? 0 : number.intValue();
    }

    private static final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();
    static
    {
        __fieldMap.put("fetchedOrders", 1);
        __fieldMap.put("totalOrders", 2);
        __fieldMap.put("requestedOrders", 3);
    }

}
