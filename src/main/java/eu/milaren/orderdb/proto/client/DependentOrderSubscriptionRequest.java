/*
 * Holds a single optional uint32 field, dummyUnused, at field number 1, and encodes it with
 * protostuff, the class serving as its own schema through the shared DEFAULT_INSTANCE. mergeFrom
 * reads field 1 into the message it is given and passes any other number to the input. writeTo
 * writes the field only when it is non-null, so a fresh instance encodes to no fields at all.
 */
package eu.milaren.orderdb.proto.client;

import io.protostuff.GraphIOUtil;
import io.protostuff.Input;
import io.protostuff.Message;
import io.protostuff.Output;
import io.protostuff.Schema;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class DependentOrderSubscriptionRequest implements Externalizable, Message<DependentOrderSubscriptionRequest>, Schema<DependentOrderSubscriptionRequest>
{

    public static Schema<DependentOrderSubscriptionRequest> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static DependentOrderSubscriptionRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared as both schema and default value. Its field stays null, so it encodes as an empty
     * message.
     */
    static final DependentOrderSubscriptionRequest DEFAULT_INSTANCE = new DependentOrderSubscriptionRequest();
    

    /**
     * Null means unset. The boxed type lets absence differ from 0.
     */
    private java.lang.Integer dummyUnused;

    public DependentOrderSubscriptionRequest()
    {
        
    }

    // getters and setters

    // dummyUnused

    public java.lang.Integer getDummyUnused()
    {
        return dummyUnused;
    }

    public DependentOrderSubscriptionRequest setDummyUnused(java.lang.Integer dummyUnused)
    {
        this.dummyUnused = dummyUnused;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited protostuff stream into this instance. A field missing from the
        // stream leaves the current value as it was.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    @Override
    public Schema<DependentOrderSubscriptionRequest> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    @Override
    public DependentOrderSubscriptionRequest newMessage()
    {
        return new DependentOrderSubscriptionRequest();
    }

    @Override
    public Class<DependentOrderSubscriptionRequest> typeClass()
    {
        return DependentOrderSubscriptionRequest.class;
    }

    @Override
    public String messageName()
    {
        return DependentOrderSubscriptionRequest.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return DependentOrderSubscriptionRequest.class.getName();
    }

    @Override
    public boolean isInitialized(DependentOrderSubscriptionRequest message)
    {
        // The only field is optional, so every instance is valid, including one with nothing set.
        return true;
    }

    @Override
    public void mergeFrom(Input input, DependentOrderSubscriptionRequest message) throws IOException
    {
        // The loop ends only when readFieldNumber returns 0, the end of the message.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // If field 1 appears more than once, the last value wins.
                    message.dummyUnused = input.readUInt32();
                    break;

                default:
                    // Any number other than 1 is passed to the input, which moves past it so
                    // reading can go on.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    @Override
    public void writeTo(Output output, DependentOrderSubscriptionRequest message) throws IOException
    {
        // In protobuf format, value 5 becomes tag byte 8 ((1 << 3) | 0) followed by byte 5. Null
        // writes nothing.
        if(message.dummyUnused != null)
            output.writeUInt32(1, message.dummyUnused, false);

    }

    @Override
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "dummyUnused";
            // Returns null for every number except 1, matching mergeFrom, which knows only field
            // 1.
            default: return null;
        }
    }

    @Override
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // An unknown name gives 0, which no field uses.
        return number == null ? 0 : number.intValue();
    }

    /**
     * Filled once in the static block and read-only after that. It must agree with getFieldName.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("dummyUnused", 1);
    }

    @Override
    public String toString() {
        return "DependentOrderSubscriptionRequest{" +
                "dummyUnused=" + dummyUnused +
                '}';
    }
}
