/*
 * Carries up to five nested messages under field numbers 8 to 12: a place request, an order
 * update, a modification request, a modification reject and a modification accept. The class is
 * its own protostuff schema. writeTo emits every non-null nested message in field order and hands
 * each to that type's schema, while mergeFrom reads nested messages until the 0 end marker. No
 * field is required and nothing stops several being set together, so readers must check which
 * getters return non-null. Java serialization goes through GraphIOUtil, with this object as both
 * message and schema.
 */
package eu.milaren.orderdb.proto.broker;

import eu.milaren.broker.proto.ModificationReject;
import eu.milaren.broker.proto.ModifyOrder;
import eu.milaren.broker.proto.OrderUpdate;
import eu.milaren.broker.proto.PlaceOrder;

import io.protostuff.GraphIOUtil;
import io.protostuff.Input;
import io.protostuff.Message;
import io.protostuff.Output;
import io.protostuff.Schema;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class Update implements Externalizable, Message<Update>, Schema<Update>
{


    public static Schema<Update> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static Update getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Returned both as the schema and as the default instance, so it is shared by all callers and
     * should not be filled with data.
     */
    static final Update DEFAULT_INSTANCE = new Update();

    private PlaceOrder placeRequest;
    private OrderUpdate orderUpdate;
    private ModifyOrder modificationRequest;
    private ModificationReject modificationReject;
    private ModificationAccept modificationAccept;

    /**
     * Externalizable needs this public no-argument constructor, and newMessage uses it; every
     * nested field starts null, which still counts as initialized here.
     */
    public Update()
    {
        
    }

    
    public String toString() {
        return "Update{" +
        "placeRequest=" + placeRequest +
        ", orderUpdate=" + orderUpdate +
        ", modificationRequest=" + modificationRequest +
        ", modificationReject=" + modificationReject +
        ", modificationAccept=" + modificationAccept +
        '}';
    }
    
    // placeRequest

    public PlaceOrder getPlaceRequest()
    {
        return placeRequest;
    }

    public Update setPlaceRequest(PlaceOrder placeRequest)
    {
        this.placeRequest = placeRequest;
        return this;
    }

    // orderUpdate

    public OrderUpdate getOrderUpdate()
    {
        return orderUpdate;
    }

    public Update setOrderUpdate(OrderUpdate orderUpdate)
    {
        this.orderUpdate = orderUpdate;
        return this;
    }

    // modificationRequest

    public ModifyOrder getModificationRequest()
    {
        return modificationRequest;
    }

    public Update setModificationRequest(ModifyOrder modificationRequest)
    {
        this.modificationRequest = modificationRequest;
        return this;
    }

    // modificationReject

    public ModificationReject getModificationReject()
    {
        return modificationReject;
    }

    public Update setModificationReject(ModificationReject modificationReject)
    {
        this.modificationReject = modificationReject;
        return this;
    }

    // modificationAccept

    public ModificationAccept getModificationAccept()
    {
        return modificationAccept;
    }

    public Update setModificationAccept(ModificationAccept modificationAccept)
    {
        this.modificationAccept = modificationAccept;
        return this;
    }
    
    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }
    
    // message method

    public Schema<Update> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }
    
    // schema methods

    public Update newMessage()
    {
        return new Update();
    }
    
    public Class<Update> typeClass()
    {
        return Update.class;
    }

    public String messageName()
    {
        return Update.class.getSimpleName();
    }

    public String messageFullName()
    {
        return Update.class.getName();
    }

    /**
     * Every field is optional, so any instance counts as initialized, even an empty one. Nested
     * schemas still apply their own checks when writing.
     */
    public boolean isInitialized(Update message)
    {
        return true;
    }

    public void mergeFrom(Input input, Update message) throws IOException
    {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 8:
                    // When a nested message is already present, mergeObject merges into it, so a
                    // second field 8 in one input adds to the first instead of replacing it; when
                    // the field is null, a new message comes from the nested schema.
                    message.placeRequest = input.mergeObject(message.placeRequest, PlaceOrder.getSchema());
                    break;
                case 9:
                    message.orderUpdate = input.mergeObject(message.orderUpdate, OrderUpdate.getSchema());
                    break;
                case 10:
                    message.modificationRequest = input.mergeObject(message.modificationRequest, ModifyOrder.getSchema());
                    break;
                case 11:
                    message.modificationReject = input.mergeObject(message.modificationReject, ModificationReject.getSchema());
                    break;
                case 12:
                    message.modificationAccept = input.mergeObject(message.modificationAccept, ModificationAccept.getSchema());
                    break;
                default:
                    // Any other number, including 1 to 7, goes to handleUnknownField rather than
                    // to a field.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    /**
     * Nested messages are written only when set, and each goes through its own schema's writeTo.
     * For example, a ModificationAccept with a null orderId makes this call throw
     * UninitializedMessageException.
     */
    public void writeTo(Output output, Update message) throws IOException
    {
        if(message.placeRequest != null)
             output.writeObject(8, message.placeRequest, PlaceOrder.getSchema(), false);

        if(message.orderUpdate != null)
             output.writeObject(9, message.orderUpdate, OrderUpdate.getSchema(), false);

        if(message.modificationRequest != null)
             output.writeObject(10, message.modificationRequest, ModifyOrder.getSchema(), false);

        if(message.modificationReject != null)
             output.writeObject(11, message.modificationReject, ModificationReject.getSchema(), false);

        if(message.modificationAccept != null)
             output.writeObject(12, message.modificationAccept, ModificationAccept.getSchema(), false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 8: return "placeRequest";
            case 9: return "orderUpdate";
            case 10: return "modificationRequest";
            case 11: return "modificationReject";
            case 12: return "modificationAccept";
            default: return null;
        }
    }

    /**
     * A name missing from __fieldMap gives 0, the number mergeFrom reads as end of message.
     */
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    /**
     * Must stay in step with getFieldName and with the case labels in mergeFrom and writeTo.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("placeRequest", 8);
        __fieldMap.put("orderUpdate", 9);
        __fieldMap.put("modificationRequest", 10);
        __fieldMap.put("modificationReject", 11);
        __fieldMap.put("modificationAccept", 12);
    }
    
}
