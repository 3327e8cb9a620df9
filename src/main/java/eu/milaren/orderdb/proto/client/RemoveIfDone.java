/*
 * Holds one required byte-string parentId at field number 1 and encodes it with protostuff, the
 * class serving as its own schema through the shared DEFAULT_INSTANCE. isInitialized is false
 * while parentId is null, and writeTo throws UninitializedMessageException before writing in that
 * case. mergeFrom fills parentId from field 1 and passes other numbers to the input.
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

public final class RemoveIfDone implements Externalizable, Message<RemoveIfDone>, Schema<RemoveIfDone>
{

    public static Schema<RemoveIfDone> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static RemoveIfDone getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared as the schema. Its parentId stays null, so it cannot itself be written.
     */
    static final RemoveIfDone DEFAULT_INSTANCE = new RemoveIfDone();
    

    /**
     * Null means unset. Any non-null ByteString, even an empty one, meets the requirement.
     */
    private ByteString parentId;

    public RemoveIfDone()
    {
        
    }

    /**
     * Takes the required field up front, so the instance is ready to write.
     */
    public RemoveIfDone(
        ByteString parentId
    )
    {
        this.parentId = parentId;
    }

    // getters and setters

    // parentId

    public ByteString getParentId()
    {
        return parentId;
    }

    public RemoveIfDone setParentId(ByteString parentId)
    {
        this.parentId = parentId;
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
    public Schema<RemoveIfDone> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    @Override
    public RemoveIfDone newMessage()
    {
        return new RemoveIfDone();
    }

    @Override
    public Class<RemoveIfDone> typeClass()
    {
        return RemoveIfDone.class;
    }

    @Override
    public String messageName()
    {
        return RemoveIfDone.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return RemoveIfDone.class.getName();
    }

    @Override
    public boolean isInitialized(RemoveIfDone message)
    {
        // A null check only. Content and length are not examined.
        return message.parentId != null;
    }

    @Override
    public void mergeFrom(Input input, RemoveIfDone message) throws IOException
    {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // If field 1 repeats, the last occurrence wins.
                    message.parentId = input.readBytes();
                    break;

                default:
                    // Numbers other than 1 go to the input, which moves past them.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    @Override
    public void writeTo(Output output, RemoveIfDone message) throws IOException
    {
        // The check runs before any output, so a failed write emits nothing for this message.
        if(message.parentId == null)
            throw new UninitializedMessageException(message);
        // In protobuf format, a 2-byte parentId becomes tag byte 10 ((1 << 3) | 2), then length
        // byte 2, then the two bytes.
        output.writeBytes(1, message.parentId, false);
    }

    @Override
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "parentId";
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

    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("parentId", 1);
    }

    @Override
    public String toString() {
        return "RemoveIfDone{" +
                "parentId=" + parentId +
                '}';
    }
}
