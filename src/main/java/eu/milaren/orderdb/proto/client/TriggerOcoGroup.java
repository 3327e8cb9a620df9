/*
 * Message holding a group id as raw bytes and an account string, with the class acting as its own
 * protostuff Schema so that one type defines both the data and its wire format. writeTo emits
 * groupId as field 1 and account as field 2, and mergeFrom parses them back. writeExternal and
 * readExternal wrap the same encoding in a length-delimited Java serialization stream. Both fields
 * must be non-null before a write.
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

public final class TriggerOcoGroup implements Externalizable, Message<TriggerOcoGroup>, Schema<TriggerOcoGroup>
{

    public static Schema<TriggerOcoGroup> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static TriggerOcoGroup getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Singleton used as the schema object. The schema methods that take a message act on that
     * parameter rather than on this instance.
     */
    static final TriggerOcoGroup DEFAULT_INSTANCE = new TriggerOcoGroup();

            
    private ByteString groupId;
    private String account;

    public TriggerOcoGroup()
    {
        
    }

    public TriggerOcoGroup(
            ByteString groupId,
            String account
    )
    {
        this.groupId = groupId;
        this.account = account;
    }

    @Override
    public String toString() {
        return "TriggerOcoGroup{" +
                "groupId=" + groupId +
                ", account=" + account +
                '}';
    }

    // getters and setters

    // groupId

    public ByteString getGroupId()
    {
        return groupId;
    }


    public TriggerOcoGroup setGroupId(ByteString groupId)
    {
        this.groupId = groupId;
        return this;
    }

    // account

    public String getAccount()
    {
        return account;
    }


    public TriggerOcoGroup setAccount(String account)
    {
        this.account = account;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into the existing fields, so a reused object keeps any field the stream lacks.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<TriggerOcoGroup> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public TriggerOcoGroup newMessage()
    {
        return new TriggerOcoGroup();
    }

    public Class<TriggerOcoGroup> typeClass()
    {
        return TriggerOcoGroup.class;
    }

    public String messageName() {
        return TriggerOcoGroup.class.getSimpleName();
    }

    public String messageFullName() {
        return TriggerOcoGroup.class.getName();
    }

    public boolean isInitialized(TriggerOcoGroup message)
    {
        return
            message.groupId != null &&
            message.account != null;
    }

    public void mergeFrom(Input input, TriggerOcoGroup message) throws IOException
    {
        // The loop ends only when readFieldNumber returns 0, and each field read overwrites its
        // previous value.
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
                    // Field 2 is decoded as a string, while groupId stays as raw bytes.
                    message.account = input.readString();
                    break;
                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, TriggerOcoGroup message) throws IOException
    {

        // groupId is checked and written before account is checked, so a null account throws with
        // field 1 already written to the output.
        if(message.groupId == null)
            throw new UninitializedMessageException(message);
        output.writeBytes(1, message.groupId, false);

        if(message.account == null)
            throw new UninitializedMessageException(message);
        output.writeString(2, message.account, false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            // This is the inverse of __fieldMap: 1 and 2 give the names, and any other number
            // gives null.
            case 1: return "groupId";
            case 2: return "account";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        // A name missing from the table, or a null name, yields 0.
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    /**
     * Name-to-number table, filled once in the static block below and only read after that.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("groupId", 1);
        __fieldMap.put("account", 2);
    }
    
}
