/*
 * Holds a broker account as a protostuff message that also acts as its own schema, so this one
 * class carries the two optional string fields and the logic to read and write them. mergeFrom
 * reads field numbers until it sees 0 and assigns name under number 1 and clientId under number 2,
 * while writeTo emits only the non-null fields under those same numbers. Java serialization
 * delegates to protostuff's delimited graph format. A shared DEFAULT_INSTANCE serves as the schema
 * for every instance, and a static map backs lookups from field name to number.
 */
package eu.milaren.broker.proto;

import io.protostuff.GraphIOUtil;
import io.protostuff.Input;
import io.protostuff.Message;
import io.protostuff.Output;
import io.protostuff.Schema;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The account at the broker an order is placed under; both fields are optional.
 */
public final class BrokerAccount implements Externalizable, Message<BrokerAccount>, Schema<BrokerAccount>
{

    public static Schema<BrokerAccount> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static BrokerAccount getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * When this instance is used as a schema, its own fields are never read, because the schema
     * methods act only on the message argument.
     */
    static final BrokerAccount DEFAULT_INSTANCE = new BrokerAccount();

    private String name;
    private String clientId;

    public BrokerAccount()
    {
        
    }

    public String toString()
    {
        return "BrokerAccount{" + "name=" + name + ", clientId=" + clientId + '}';
    }

    // getters and setters

    // name

    public String getName()
    {
        return name;
    }

    public BrokerAccount setName(String name)
    {
        this.name = name;
        return this;
    }

    // clientId

    public String getClientId()
    {
        return clientId;
    }

    public BrokerAccount setClientId(String clientId)
    {
        this.clientId = clientId;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges rather than replaces, so fields absent from the stream keep their current values;
        // this object is passed both as the message and as its schema.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<BrokerAccount> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public BrokerAccount newMessage()
    {
        return new BrokerAccount();
    }

    public Class<BrokerAccount> typeClass()
    {
        return BrokerAccount.class;
    }

    public String messageName()
    {
        return BrokerAccount.class.getSimpleName();
    }

    public String messageFullName()
    {
        return BrokerAccount.class.getName();
    }

    public boolean isInitialized(BrokerAccount message)
    {
        // No field is required, so every message counts as initialized, even one with both fields
        // null.
        return true;
    }

    public void mergeFrom(Input input, BrokerAccount message) throws IOException
    {
        // Field number 0 marks the end of input, so the loop exits only through that case or an
        // exception.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    message.name = input.readString();
                    break;

                case 2:
                    message.clientId = input.readString();
                    break;
                default:
                    // Any number other than 0, 1 or 2 is handed back to the input, so fields this
                    // class doesn't know are not assigned here.
                    input.handleUnknownField(number, this);
            }   
        }
    }

    
    public void writeTo(Output output, BrokerAccount message) throws IOException
    {
        // Null fields are skipped, so a reader cannot tell an unset field from one that was never
        // written; the false flag marks the field as not repeated.
        if(message.name != null)
            output.writeString(1, message.name, false);

        if(message.clientId != null)
            output.writeString(2, message.clientId, false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "name";
            case 2: return "clientId";
            // Any number other than 1 or 2 yields null.
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // An unknown name maps to 0, the same number mergeFrom treats as end of input; for
        // example, "clientId" gives 2 and "account" gives 0.
        return number == null ? 0 : number.intValue();
    }
    
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("name", 1);
        __fieldMap.put("clientId", 2);
    }
    
}
