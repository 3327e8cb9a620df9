/*
 * Encodes and decodes one server-to-client protostuff message, where the class is both the message
 * and its own Schema. The message has ten optional fields: nine sub-messages and a uint32
 * requestId. writeTo emits the non-null fields in field-number order. mergeFrom loops over field
 * numbers until the input returns 0 and merges each known field into the target message.
 * getSchema, getDefaultInstance, cachedSchema and the Java serialization hooks all use the shared
 * DEFAULT_INSTANCE as the schema. No field is required, so any combination of set fields,
 * including none, encodes without error.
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
import java.util.HashMap;

public final class ServerMessage 
implements Externalizable, Message<ServerMessage>, Schema<ServerMessage>
{

    /**
     * Returns the shared default instance as the schema. The schema methods read and write only
     * the message passed to them, never this instance's own fields.
     */
    public static Schema<ServerMessage> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ServerMessage getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Built once at class load and handed out by every static accessor. Calling a setter on it
     * would change what every caller of getDefaultInstance sees, so it has to stay empty.
     */
    static final ServerMessage DEFAULT_INSTANCE = new ServerMessage();

    

    /**
     * Each field maps to one wire number, from order as 1 through removeIfDone as 10. Null means
     * absent, and nothing here limits how many fields are set at once.
     */
    private Order order;
    private Heartbeat heartbeat;
    private UnknownOrder unknownOrder;
    private SnapshotEnd snapshotEnd;
    /**
     * Boxed so that null can mean absent. It travels as uint32 but is held in a Java int, so a
     * wire value above 2147483647, such as 4294967295, reads back as -1.
     */
    private Integer requestId;
    private SnapshotStart snapshotStart;
    private TriggerOcoGroup triggerOcoGroup;
    private RemoveOcoGroup removeOcoGroup;
    private TriggerIfDone triggerIfDone;
    private RemoveIfDone removeIfDone;

    /**
     * Externalizable needs this public no-arg constructor to create the object before readExternal
     * fills it, and newMessage uses it as well.
     */
    public ServerMessage()
    {
        
    }

    @Override
    public String toString()
    {
        return "ServerMessage{" + "order=" + order + ", heartbeat=" + heartbeat + ", unknownOrder=" + unknownOrder + ", snapshotEnd=" + snapshotEnd + ", requestId=" + requestId + ", snapshotStart=" + snapshotStart + ", triggerOcoGroup=" + triggerOcoGroup + ", removeOcoGroup=" + removeOcoGroup + ", triggerIfDone=" + triggerIfDone + ", removeIfDone=" + removeIfDone + '}';
    }

    // getters and setters

    // order

    public Order getOrder()
    {
        return order;
    }

    /**
     * Setters store the given reference and return this so calls can be chained. Passing null
     * clears the field, and writeTo then omits it.
     */
    public ServerMessage setOrder(Order order)
    {
        this.order = order;
        return this;
    }

    // heartbeat

    public Heartbeat getHeartbeat()
    {
        return heartbeat;
    }

    public ServerMessage setHeartbeat(Heartbeat heartbeat)
    {
        this.heartbeat = heartbeat;
        return this;
    }

    // unknownOrder

    public UnknownOrder getUnknownOrder()
    {
        return unknownOrder;
    }

    public ServerMessage setUnknownOrder(UnknownOrder unknownOrder)
    {
        this.unknownOrder = unknownOrder;
        return this;
    }

    // snapshotEnd

    public SnapshotEnd getSnapshotEnd()
    {
        return snapshotEnd;
    }

    public ServerMessage setSnapshotEnd(SnapshotEnd snapshotEnd)
    {
        this.snapshotEnd = snapshotEnd;
        return this;
    }

    // requestId

    public Integer getRequestId()
    {
        return requestId;
    }

    public ServerMessage setRequestId(Integer requestId)
    {
        this.requestId = requestId;
        return this;
    }

    // snapshotStart

    public SnapshotStart getSnapshotStart()
    {
        return snapshotStart;
    }

    public ServerMessage setSnapshotStart(SnapshotStart snapshotStart)
    {
        this.snapshotStart = snapshotStart;
        return this;
    }

    // triggerOcoGroup

    public TriggerOcoGroup getTriggerOcoGroup()
    {
        return triggerOcoGroup;
    }

    public ServerMessage setTriggerOcoGroup(TriggerOcoGroup triggerOcoGroup)
    {
        this.triggerOcoGroup = triggerOcoGroup;
        return this;
    }

    // removeOcoGroup

    public RemoveOcoGroup getRemoveOcoGroup()
    {
        return removeOcoGroup;
    }

    public ServerMessage setRemoveOcoGroup(RemoveOcoGroup removeOcoGroup)
    {
        this.removeOcoGroup = removeOcoGroup;
        return this;
    }

    // triggerIfDone

    public TriggerIfDone getTriggerIfDone()
    {
        return triggerIfDone;
    }

    public ServerMessage setTriggerIfDone(TriggerIfDone triggerIfDone)
    {
        this.triggerIfDone = triggerIfDone;
        return this;
    }

    // removeIfDone

    public RemoveIfDone getRemoveIfDone()
    {
        return removeIfDone;
    }

    public ServerMessage setRemoveIfDone(RemoveIfDone removeIfDone)
    {
        this.removeIfDone = removeIfDone;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed message with this object as both target and schema. Fields found
        // in the stream merge into the current values instead of resetting the object first.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes a length-prefixed form with this object as schema; readExternal expects exactly
        // this delimited form, so the two must change together.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<ServerMessage> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public ServerMessage newMessage()
    {
        return new ServerMessage();
    }

    public Class<ServerMessage> typeClass()
    {
        return ServerMessage.class;
    }

    public String messageName()
    {
        return ServerMessage.class.getSimpleName();
    }

    public String messageFullName()
    {
        return ServerMessage.class.getName();
    }

    public boolean isInitialized(ServerMessage message)
    {
        // Always true because every field is optional, which matches writeTo never throwing for a
        // missing field.
        return true;
    }

    public void mergeFrom(Input input, ServerMessage message) throws IOException
    {
        // readFieldNumber returning 0 marks the end of the message and is the loop's only normal
        // exit; every other number is dispatched and the loop reads again.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // mergeObject merges the incoming sub-message into the existing one, or into a
                    // fresh one from the sub-schema when the field is null. A second occurrence of
                    // field 1 therefore combines with the first rather than replacing it.
                    message.order = input.mergeObject(message.order, Order.getSchema());
                    break;

                case 2:
                    message.heartbeat = input.mergeObject(message.heartbeat, Heartbeat.getSchema());
                    break;

                case 3:
                    message.unknownOrder = input.mergeObject(message.unknownOrder, UnknownOrder.getSchema());
                    break;

                case 4:
                    message.snapshotEnd = input.mergeObject(message.snapshotEnd, SnapshotEnd.getSchema());
                    break;

                case 5:
                    // A repeated field 5 simply overwrites the earlier value, so the last one read
                    // wins.
                    message.requestId = input.readUInt32();
                    break;

                case 6:
                    message.snapshotStart = input.mergeObject(message.snapshotStart, SnapshotStart.getSchema());
                    break;

                case 7:
                    message.triggerOcoGroup = input.mergeObject(message.triggerOcoGroup, TriggerOcoGroup.getSchema());
                    break;

                case 8:
                    message.removeOcoGroup = input.mergeObject(message.removeOcoGroup, RemoveOcoGroup.getSchema());
                    break;

                case 9:
                    message.triggerIfDone = input.mergeObject(message.triggerIfDone, TriggerIfDone.getSchema());
                    break;

                case 10:
                    message.removeIfDone = input.mergeObject(message.removeIfDone, RemoveIfDone.getSchema());
                    break;

                default:
                    // Numbers outside 1 to 10 go to the input's handleUnknownField with this
                    // schema, so what happens to an unrecognized field is decided by the input,
                    // not by this switch.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, ServerMessage message) throws IOException
    {
        // The false argument marks each field as a single, non-repeated value. The null checks
        // decide which fields appear on the wire at all.
        if(message.order != null)
             output.writeObject(1, message.order, Order.getSchema(), false);


        if(message.heartbeat != null)
             output.writeObject(2, message.heartbeat, Heartbeat.getSchema(), false);


        if(message.unknownOrder != null)
             output.writeObject(3, message.unknownOrder, UnknownOrder.getSchema(), false);


        if(message.snapshotEnd != null)
             output.writeObject(4, message.snapshotEnd, SnapshotEnd.getSchema(), false);


        // The null check above keeps the unboxing of requestId in this call from throwing.
        if(message.requestId != null)
            output.writeUInt32(5, message.requestId, false);

        if(message.snapshotStart != null)
             output.writeObject(6, message.snapshotStart, SnapshotStart.getSchema(), false);


        if(message.triggerOcoGroup != null)
             output.writeObject(7, message.triggerOcoGroup, TriggerOcoGroup.getSchema(), false);


        if(message.removeOcoGroup != null)
             output.writeObject(8, message.removeOcoGroup, RemoveOcoGroup.getSchema(), false);


        if(message.triggerIfDone != null)
             output.writeObject(9, message.triggerIfDone, TriggerIfDone.getSchema(), false);


        if(message.removeIfDone != null)
             output.writeObject(10, message.removeIfDone, RemoveIfDone.getSchema(), false);

    }

    /**
     * Must stay in step with __fieldMap and with the numbers used in mergeFrom and writeTo; a
     * number outside 1 to 10 yields null.
     */
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "order";
            case 2: return "heartbeat";
            case 3: return "unknownOrder";
            case 4: return "snapshotEnd";
            case 5: return "requestId";
            case 6: return "snapshotStart";
            case 7: return "triggerOcoGroup";
            case 8: return "removeOcoGroup";
            case 9: return "triggerIfDone";
            case 10: return "removeIfDone";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // A name that is unknown, or null, maps to 0, a number that no field uses.
        return number == null ? 0 : number.intValue();
    }

    /**
     * Filled once by the static block below and read only by getFieldNumber.
     */
    private static final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();
    static
    {
        __fieldMap.put("order", 1);
        __fieldMap.put("heartbeat", 2);
        __fieldMap.put("unknownOrder", 3);
        __fieldMap.put("snapshotEnd", 4);
        __fieldMap.put("requestId", 5);
        __fieldMap.put("snapshotStart", 6);
        __fieldMap.put("triggerOcoGroup", 7);
        __fieldMap.put("removeOcoGroup", 8);
        __fieldMap.put("triggerIfDone", 9);
        __fieldMap.put("removeIfDone", 10);
    }

}
