/*
 * Two-field message holding a parent id as raw bytes and an ACTIVATE or TERMINATE action; one
 * class serves as the data holder, the protostuff Message and its own Schema. Java serialization
 * goes through readExternal and writeExternal. They hand the stream to GraphIOUtil with this
 * object as both message and schema, so the bytes are produced by writeTo and parsed by mergeFrom.
 * Both fields are required: isInitialized needs both to be non-null, and writeTo throws if either
 * is missing.
 */
package eu.milaren.orderdb.proto.client;

import io.protostuff.ByteString;
import io.protostuff.EnumLite;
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

public final class TriggerIfDone implements Externalizable, Message<TriggerIfDone>, Schema<TriggerIfDone>
{

    public static Schema<TriggerIfDone> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static TriggerIfDone getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * getSchema, getDefaultInstance and cachedSchema all return this shared instance as the
     * schema. The schema methods that take a message read and write that argument, not this
     * instance's own fields.
     */
    static final TriggerIfDone DEFAULT_INSTANCE = new TriggerIfDone();

            
    private ByteString parentId;
    private Action action;

    public TriggerIfDone()
    {
        
    }

    public TriggerIfDone(
            ByteString parentId,
            Action action
    )
    {
        this.parentId = parentId;
        this.action = action;
    }

    @Override
    public String toString() {
        return "TriggerIfDone{" +
                "parentId=" + parentId +
                ", action=" + action +
                '}';
    }

    // getters and setters

    // parentId

    public ByteString getParentId()
    {
        return parentId;
    }


    public TriggerIfDone setParentId(ByteString parentId)
    {
        this.parentId = parentId;
        return this;
    }

    // action

    public Action getAction()
    {
        return action;
    }


    public TriggerIfDone setAction(Action action)
    {
        this.action = action;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed message from the stream and merges it into this object's current
        // fields through mergeFrom.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<TriggerIfDone> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public TriggerIfDone newMessage()
    {
        return new TriggerIfDone();
    }

    public Class<TriggerIfDone> typeClass()
    {
        return TriggerIfDone.class;
    }

    public String messageName() {
        return TriggerIfDone.class.getSimpleName();
    }

    public String messageFullName() {
        return TriggerIfDone.class.getName();
    }

    public boolean isInitialized(TriggerIfDone message)
    {
        return
            message.parentId != null &&
            message.action != null;
    }

    public void mergeFrom(Input input, TriggerIfDone message) throws IOException
    {
        // Keeps reading tags until readFieldNumber yields 0, which marks the end of the message. A
        // field that appears twice keeps its last value, and a field absent from the input keeps
        // whatever the message already held.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    message.parentId = input.readBytes();
                    break;
                case 2:
                    // Action.valueOf returns null for any number other than 1 or 2. An
                    // unrecognised action therefore leaves the field null, and a later writeTo
                    // throws on it.
                    message.action = Action.valueOf(input.readEnum());
                    break;
                default:
                    // Any other field number is handed to the input as an unknown field instead of
                    // ending the read.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, TriggerIfDone message) throws IOException
    {

        // Field 1 is written before field 2 is checked, so a missing action throws after parentId
        // has already reached the output.
        if(message.parentId == null)
            throw new UninitializedMessageException(message);
        output.writeBytes(1, message.parentId, false);

        if(message.action == null)
            throw new UninitializedMessageException(message);
        output.writeEnum(2, message.action.number, false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "parentId";
            case 2: return "action";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // An unknown or null name gives 0, a number that no field uses and that also ends
        // mergeFrom's loop.
        return number == null ? 0 : number.intValue();
    }

    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("parentId", 1);
        __fieldMap.put("action", 2);
    }
    
    
    
    public static enum Action implements EnumLite<Action> {
                ACTIVATE(1), 
        TERMINATE(2);

        public final int number;

        public int getNumber() { return number; }

        private Action (int number) { this.number = number; }

        /**
         * Maps a wire number to its constant; for example, 2 gives TERMINATE. Any other number,
         * including 0, gives null rather than throwing.
         */
        public static Action valueOf(int number)
        {
            switch(number)
            {
                        case 1: return ACTIVATE;
                case 2: return TERMINATE;
                default: return null;
            }
        }
    }
    
}
