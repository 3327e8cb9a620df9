/*
 * Holds two required fields, a byte-string groupId at number 1 and a string account at number 2,
 * and encodes them with protostuff, the class serving as its own schema through the shared
 * DEFAULT_INSTANCE. isInitialized is true only when both are non-null. writeTo checks each field
 * just before writing it and throws UninitializedMessageException when one is missing. mergeFrom
 * fills the fields by number in whatever order they arrive and passes unknown numbers to the
 * input.
 */
package eu.milaren.orderdb.proto.client;

import io.protostuff.ByteString;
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

public final class RemoveOcoGroup implements Externalizable, Message<RemoveOcoGroup>, Schema<RemoveOcoGroup>
{

    public static Schema<RemoveOcoGroup> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static RemoveOcoGroup getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared as the schema. Both its fields stay null, so it cannot itself be written.
     */
    static final RemoveOcoGroup DEFAULT_INSTANCE = new RemoveOcoGroup();
    

    /**
     * Null until set. Both this and account must be non-null before writeTo.
     */
    private ByteString groupId;
    private String account;

    public RemoveOcoGroup()
    {
        
    }

    /**
     * Sets both required fields at once, so the instance can be written immediately.
     */
    public RemoveOcoGroup(
        ByteString groupId,
        String account
    )
    {
        this.groupId = groupId;
        this.account = account;
    }

    // getters and setters

    // groupId

    public ByteString getGroupId()
    {
        return groupId;
    }

    public RemoveOcoGroup setGroupId(ByteString groupId)
    {
        this.groupId = groupId;
        return this;
    }

    // account

    public String getAccount()
    {
        return account;
    }

    public RemoveOcoGroup setAccount(String account)
    {
        this.account = account;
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

    @Override
    public Schema<RemoveOcoGroup> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    @Override
    public RemoveOcoGroup newMessage()
    {
        return new RemoveOcoGroup();
    }

    @Override
    public Class<RemoveOcoGroup> typeClass()
    {
        return RemoveOcoGroup.class;
    }

    @Override
    public String messageName()
    {
        return RemoveOcoGroup.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return RemoveOcoGroup.class.getName();
    }

    @Override
    public boolean isInitialized(RemoveOcoGroup message)
    {
        // Both must be present: either one null makes the whole message uninitialized.
        return message.groupId != null
            && message.account != null;
    }

    @Override
    public void mergeFrom(Input input, RemoveOcoGroup message) throws IOException
    {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    message.groupId = input.readBytes();
                    break;

                case 2:
                    // readString decodes the field's bytes as a string, and a repeated field 2
                    // overwrites the earlier value.
                    message.account = input.readString();
                    break;

                default:
                    // Numbers other than 1 and 2 are handed to the input, which moves past them.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    @Override
    public void writeTo(Output output, RemoveOcoGroup message) throws IOException
    {
        if(message.groupId == null)
            throw new UninitializedMessageException(message);
        // Because groupId is written before account is checked, a message whose account alone is
        // null has field 1 in the output by the time the exception is thrown.
        output.writeBytes(1, message.groupId, false);

        if(message.account == null)
            throw new UninitializedMessageException(message);
        // In protobuf format, account "ab" becomes tag byte 18 ((2 << 3) | 2), then length byte 2,
        // then the two UTF-8 bytes.
        output.writeString(2, message.account, false);
    }

    @Override
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "groupId";
            case 2: return "account";
            // Null for any number other than 1 and 2, matching the cases in mergeFrom.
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
     * Must hold the same two pairs as getFieldName. Both are filled once by the static block.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("groupId", 1);
        __fieldMap.put("account", 2);
    }

    @Override
    public String toString() {
        return "RemoveOcoGroup{" +
                "groupId=" + groupId +
                ", account=" + account +
                '}';
    }
}
