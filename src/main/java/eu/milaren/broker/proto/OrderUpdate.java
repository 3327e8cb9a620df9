/*
 * Defines six protostuff message classes that carry order updates: OrderUpdate holds a required
 * orderId plus an optional Snapshot and an optional DeltaUpdate, and these in turn nest
 * PlaceParameters, OrderState and lists of FillUpdate. Every class is both its own Message and its
 * own Schema, and a static DEFAULT_INSTANCE serves as the schema returned by getSchema and
 * cachedSchema. Encoding goes through writeTo, which rejects a missing required field with
 * UninitializedMessageException and writes fields in ascending number order. Decoding goes through
 * mergeFrom, which reads field numbers until it gets 0 and assigns or merges each value into the
 * target message. Java serialization sends both directions through the GraphIOUtil
 * length-delimited form.
 */
package eu.milaren.broker.proto;

import eu.milaren.commons.protobuf.Decimal;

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
import java.util.ArrayList;
import java.util.List;

/**
 * Top-level message: orderId is required, while snapshot and deltaUpdate are optional nested
 * messages whose schemas come from their own static getSchema methods. A message can carry both
 * nested parts at once, since nothing here makes them exclusive.
 */
public final class OrderUpdate implements Externalizable, Message<OrderUpdate>, Schema<OrderUpdate>
{

    /**
     * Returns the shared instance rather than a new schema object, so every caller that encodes or
     * decodes OrderUpdate goes through the same object.
     */
    public static Schema<OrderUpdate> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static OrderUpdate getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * The schema methods read and write only the message passed to them and never this instance's
     * own fields, which is why a single shared object can act as the schema for all OrderUpdate
     * values.
     */
    static final OrderUpdate DEFAULT_INSTANCE = new OrderUpdate();

    /**
     * Required: writeTo throws when it is null and isInitialized returns false.
     */
    private ByteString orderId;
    private Snapshot snapshot;
    private DeltaUpdate deltaUpdate;

    public OrderUpdate()
    {
        
    }

    /**
     * Takes only the required field; snapshot and deltaUpdate start as null and are left out of
     * the encoding until a setter fills them.
     */
    public OrderUpdate(
        ByteString orderId)
    {
        this.orderId = orderId;
    }

    @Override
    public String toString()
    {
        // Relies on the toString of ByteString and of the nested messages, and prints null for any
        // part that is not set.
        return "OrderUpdate{orderId=" + orderId + ", snapshot=" + snapshot + ", deltaUpdate=" + deltaUpdate + '}';
    }

    // getters and setters

    // orderId

    public ByteString getOrderId()
    {
        return orderId;
    }


    /**
     * Setters store the reference as given and return this so calls can be chained; passing null
     * is accepted here and only fails later, in writeTo.
     */
    public OrderUpdate setOrderId(ByteString orderId)
    {
        this.orderId = orderId;
        return this;
    }

    // snapshot

    public Snapshot getSnapshot()
    {
        return snapshot;
    }


    public OrderUpdate setSnapshot(Snapshot snapshot)
    {
        this.snapshot = snapshot;
        return this;
    }

    // deltaUpdate

    public DeltaUpdate getDeltaUpdate()
    {
        return deltaUpdate;
    }


    public OrderUpdate setDeltaUpdate(DeltaUpdate deltaUpdate)
    {
        this.deltaUpdate = deltaUpdate;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into the current object instead of replacing it, so on a reused instance any
        // field that is absent from the stream keeps its earlier value.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Fails with UninitializedMessageException when orderId is null, because the call ends up
        // in writeTo below.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<OrderUpdate> cachedSchema()
    {
        // Message side of the pairing: protostuff asks a message for its schema here, and the
        // answer is the same shared instance that getSchema returns.
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public OrderUpdate newMessage()
    {
        // Protostuff calls this when it has to decode into a fresh OrderUpdate, for example when
        // mergeObject is given null as the existing value.
        return new OrderUpdate();
    }

    public Class<OrderUpdate> typeClass()
    {
        return OrderUpdate.class;
    }

    public String messageName()
    {
        // For nested classes, getSimpleName drops the outer class. Here it gives "OrderUpdate",
        // while for FillUpdate messageName gives "FillUpdate" and messageFullName gives
        // "eu.milaren.broker.proto.OrderUpdate$FillUpdate".
        return OrderUpdate.class.getSimpleName();
    }

    public String messageFullName()
    {
        return OrderUpdate.class.getName();
    }

    /**
     * Only orderId is checked; the nested snapshot and deltaUpdate are not checked for their own
     * required fields, which writeTo enforces separately when it encodes them.
     */
    public boolean isInitialized(OrderUpdate message)
    {
        return
            message.orderId != null;
    }

    /**
     * Decodes field by field into message. The loop exits only when readFieldNumber returns 0, the
     * end-of-message marker. Scalar fields are overwritten; a later occurrence wins. Nested
     * message fields are merged into any value already present.
     */
    public void mergeFrom(Input input, OrderUpdate message) throws IOException
    {
        // The update clause reads the next field number only after the switch has consumed the
        // value of the current one, which keeps the input positioned correctly.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                // Field number 0 is never a real field, so it marks the end of the message and is
                // the only way out of the loop.
                case 0:
                    return;
                case 1:
                    // Replaces any earlier orderId: if field 1 arrives twice, the second value is
                    // kept.
                    message.orderId = input.readBytes();
                    break;
                case 2:
                    // mergeObject is handed the current snapshot, so a second field 2 in the
                    // stream adds to the same Snapshot object instead of making a new one.
                    message.snapshot = input.mergeObject(message.snapshot, Snapshot.getSchema());
                    break;

                case 3:
                    message.deltaUpdate = input.mergeObject(message.deltaUpdate, DeltaUpdate.getSchema());
                    break;

                default:
                    // Numbers other than 1 to 3 are passed to the input, which consumes or records
                    // the value so that decoding can go on with the next field.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    /**
     * Emits fields in number order. The required orderId is checked before anything is written,
     * and optional parts that are null are left out of the output altogether.
     */
    public void writeTo(Output output, OrderUpdate message) throws IOException
    {
        if(message.orderId == null)
            throw new UninitializedMessageException(message);
        // In protobuf wire format field 1 with length-delimited bytes gets the tag byte (1 << 3) |
        // 2 = 10, followed by the length and then the bytes; the false flag marks a single value,
        // not a repeated element.
        output.writeBytes(1, message.orderId, false);

        // A missing snapshot is simply omitted, so a reader that decodes this message sees a null
        // snapshot.
        if(message.snapshot != null)
             output.writeObject(2, message.snapshot, Snapshot.getSchema(), false);


        if(message.deltaUpdate != null)
             output.writeObject(3, message.deltaUpdate, DeltaUpdate.getSchema(), false);

    }

    /**
     * Maps a field number to the name used in mergeFrom and writeTo; any other number, including
     * 0, gives null.
     */
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "orderId";
            case 2: return "snapshot";
            case 3: return "deltaUpdate";
            default: return null;
        }
    }

    /**
     * Returns 0 for a name that is not in the map, the same value mergeFrom treats as end of
     * message.
     */
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number;
    }

    /**
     * Must agree with getFieldName and with the case labels in mergeFrom; a name that is added to
     * one of them and not the others breaks name-based lookup for formats that key fields by name.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("orderId", 1);
        __fieldMap.put("snapshot", 2);
        __fieldMap.put("deltaUpdate", 3);
    }

    /**
     * A single fill. position, quantity, price and time are required; rawPrice is optional. The
     * class is used as the element type of both DeltaUpdate.fillUpdate and Snapshot.fill.
     */
    public static final class FillUpdate implements Externalizable, Message<FillUpdate>, Schema<FillUpdate>
    {

        public static Schema<FillUpdate> getSchema()
        {
            return DEFAULT_INSTANCE;
        }

        public static FillUpdate getDefaultInstance()
        {
            return DEFAULT_INSTANCE;
        }

        /**
         * Shared schema instance; like the outer class, its schema methods touch only the message
         * they are given.
         */
        static final FillUpdate DEFAULT_INSTANCE = new FillUpdate();

        /**
         * Kept as Integer so that an unset value (null) can be told apart from 0; it is encoded as
         * uint32.
         */
        private Integer position;
        private Decimal quantity;
        private Decimal price;
        private EventTimestamp time;
        /**
         * Optional and not set by the four-argument constructor; it is written only when non-null.
         */
        private Decimal rawPrice;

        public FillUpdate()
        {
            
        }

        /**
         * Fills the four required fields and leaves rawPrice null.
         */
        public FillUpdate(
            Integer position,
            Decimal quantity,
            Decimal price,
            EventTimestamp time)
        {
            this.position = position;
            this.quantity = quantity;
            this.price = price;
            this.time = time;
        }

        @Override
        public String toString()
        {
            return "FillUpdate{position=" + position + ", quantity=" + quantity + ", price=" + price + ", time=" + time
                    + ", rawPrice=" + rawPrice + '}';
        }

        // getters and setters

        // position

        public Integer getPosition()
        {
            return position;
        }


        public FillUpdate setPosition(Integer position)
        {
            this.position = position;
            return this;
        }

        // quantity

        public Decimal getQuantity()
        {
            return quantity;
        }


        public FillUpdate setQuantity(Decimal quantity)
        {
            this.quantity = quantity;
            return this;
        }

        // price

        public Decimal getPrice()
        {
            return price;
        }


        public FillUpdate setPrice(Decimal price)
        {
            this.price = price;
            return this;
        }

        // time

        public EventTimestamp getTime()
        {
            return time;
        }


        public FillUpdate setTime(EventTimestamp time)
        {
            this.time = time;
            return this;
        }

        // rawPrice

        public Decimal getRawPrice()
        {
            return rawPrice;
        }


        public FillUpdate setRawPrice(Decimal rawPrice)
        {
            this.rawPrice = rawPrice;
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

        public Schema<FillUpdate> cachedSchema()
        {
            return DEFAULT_INSTANCE;
        }

        // schema methods

        public FillUpdate newMessage()
        {
            return new FillUpdate();
        }

        public Class<FillUpdate> typeClass()
        {
            return FillUpdate.class;
        }

        public String messageName()
        {
            return FillUpdate.class.getSimpleName();
        }

        public String messageFullName()
        {
            return FillUpdate.class.getName();
        }

        /**
         * True only when all four required fields are non-null; rawPrice plays no part, and the
         * nested Decimal and EventTimestamp values are not checked for their own required fields.
         */
        public boolean isInitialized(FillUpdate message)
        {
            return
                message.position != null &&
                message.quantity != null &&
                message.price != null &&
                message.time != null;
        }

        /**
         * Same loop pattern as OrderUpdate.mergeFrom: runs until field number 0 arrives,
         * overwrites position, and merges the nested Decimal and EventTimestamp values into
         * whatever is already present.
         */
        public void mergeFrom(Input input, FillUpdate message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // readUInt32 gives a Java int, so a wire value above 2147483647 ends up
                        // stored as a negative Integer.
                        message.position = input.readUInt32();
                        break;
                    case 2:
                        // Merging into the existing quantity means a second field 2 updates the
                        // same Decimal instead of making a new one.
                        message.quantity = input.mergeObject(message.quantity, Decimal.getSchema());
                        break;

                    case 3:
                        message.price = input.mergeObject(message.price, Decimal.getSchema());
                        break;

                    case 4:
                        message.time = input.mergeObject(message.time, EventTimestamp.getSchema());
                        break;

                    case 5:
                        // rawPrice is decoded with the same Decimal schema as quantity and price.
                        message.rawPrice = input.mergeObject(message.rawPrice, Decimal.getSchema());
                        break;

                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        /**
         * Writes and checks each required field in turn, so an exception for a missing later field
         * is raised after the earlier fields have already gone into output.
         */
        public void writeTo(Output output, FillUpdate message) throws IOException
        {
            // Example: with position 5 and quantity null, field 1 carrying 5 is written first and
            // the quantity check then throws, so the caller must discard the partial output.
            if(message.position == null)
                throw new UninitializedMessageException(message);
            // Autounboxing of position happens here; the null check just above prevents a
            // NullPointerException.
            output.writeUInt32(1, message.position, false);

            if(message.quantity == null)
                throw new UninitializedMessageException(message);
            output.writeObject(2, message.quantity, Decimal.getSchema(), false);


            if(message.price == null)
                throw new UninitializedMessageException(message);
            output.writeObject(3, message.price, Decimal.getSchema(), false);


            if(message.time == null)
                throw new UninitializedMessageException(message);
            output.writeObject(4, message.time, EventTimestamp.getSchema(), false);


            // The only optional field of FillUpdate; when it is null, nothing is written for field
            // 5.
            if(message.rawPrice != null)
                 output.writeObject(5, message.rawPrice, Decimal.getSchema(), false);

        }

        /**
         * Numbers 1 to 5 match the case labels in mergeFrom; any other number gives null.
         */
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "position";
                case 2: return "quantity";
                case 3: return "price";
                case 4: return "time";
                case 5: return "rawPrice";
                default: return null;
            }
        }

        /**
         * Unknown names give 0, the same value used for end of message.
         */
        public int getFieldNumber(String name)
        {
            final Integer number = __fieldMap.get(name);
            return number == null ? 0 : number;
        }

        /**
         * Kept in step with getFieldName and the mergeFrom cases for fields 1 to 5.
         */
        private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
        static
        {
            __fieldMap.put("position", 1);
            __fieldMap.put("quantity", 2);
            __fieldMap.put("price", 3);
            __fieldMap.put("time", 4);
            __fieldMap.put("rawPrice", 5);
        }

    }

    /**
     * An incremental change to an order: a required new state and an optional list of fills. The
     * list is decoded by appending one FillUpdate per occurrence of field 2.
     */
    public static final class DeltaUpdate implements Externalizable, Message<DeltaUpdate>, Schema<DeltaUpdate>
    {

        public static Schema<DeltaUpdate> getSchema()
        {
            return DEFAULT_INSTANCE;
        }

        public static DeltaUpdate getDefaultInstance()
        {
            return DEFAULT_INSTANCE;
        }

        static final DeltaUpdate DEFAULT_INSTANCE = new DeltaUpdate();

        /**
         * Required; its OrderState is encoded as field 1 through OrderState.getSchema.
         */
        private OrderState stateUpdate;
        /**
         * Created lazily: it stays null until a fill is added or decoded, which is why the
         * accessors below check for null.
         */
        private List<FillUpdate> fillUpdate;

        public DeltaUpdate()
        {
            
        }

        /**
         * Sets only the required state; fillUpdate remains null until a fill is added.
         */
        public DeltaUpdate(
            OrderState stateUpdate)
        {
            this.stateUpdate = stateUpdate;
        }

        @Override
        public String toString()
        {
            return "DeltaUpdate{stateUpdate=" + stateUpdate + ", fillUpdate=" + fillUpdate + '}';
        }

        // getters and setters

        // stateUpdate

        public OrderState getStateUpdate()
        {
            return stateUpdate;
        }


        public DeltaUpdate setStateUpdate(OrderState stateUpdate)
        {
            this.stateUpdate = stateUpdate;
            return this;
        }

        // fillUpdate

        public List<FillUpdate> getFillUpdateList()
        {
            return fillUpdate;
        }


        /**
         * Stores the caller's list itself, so later changes the caller makes to that list show up
         * in this message and in its encoding.
         */
        public DeltaUpdate setFillUpdateList(List<FillUpdate> fillUpdate)
        {
            this.fillUpdate = fillUpdate;
            return this;
        }

        // fillUpdate

        public FillUpdate getFillUpdate(int index)
        {
            // Returns null when no list exists; with a list present, an index outside its range
            // fails in List.get.
            return fillUpdate == null ? null : fillUpdate.get(index);
        }

        // fillUpdate

        public int getFillUpdateCount()
        {
            // Reports 0 both for a null list and for an empty one.
            return fillUpdate == null ? 0 : fillUpdate.size();
        }

        // fillUpdate

        public DeltaUpdate addFillUpdate(FillUpdate fillUpdate)
        {
            if(this.fillUpdate == null)
                this.fillUpdate = new ArrayList<FillUpdate>();
            this.fillUpdate.add(fillUpdate);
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

        public Schema<DeltaUpdate> cachedSchema()
        {
            return DEFAULT_INSTANCE;
        }

        // schema methods

        public DeltaUpdate newMessage()
        {
            return new DeltaUpdate();
        }

        public Class<DeltaUpdate> typeClass()
        {
            return DeltaUpdate.class;
        }

        public String messageName()
        {
            return DeltaUpdate.class.getSimpleName();
        }

        public String messageFullName()
        {
            return DeltaUpdate.class.getName();
        }

        /**
         * Checks only stateUpdate; individual FillUpdate entries are not checked, and a missing
         * required field in one of them shows up only when writeTo encodes it.
         */
        public boolean isInitialized(DeltaUpdate message)
        {
            return
                message.stateUpdate != null;
        }

        /**
         * Field 1 merges into the existing state. Field 2 appends a new element on every
         * occurrence, so a stream with three field-2 entries yields a list of three fills, added
         * after any fills already present.
         */
        public void mergeFrom(Input input, DeltaUpdate message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        message.stateUpdate = input.mergeObject(message.stateUpdate, OrderState.getSchema());
                        break;

                    case 2:
                        // Creates the list on the first fill so that messages without fills keep a
                        // null list.
                        if(message.fillUpdate == null)
                            message.fillUpdate = new ArrayList<FillUpdate>();
                        // Passing null to mergeObject makes the schema build a fresh FillUpdate
                        // for each element, so entries never merge into one another.
                        message.fillUpdate.add(input.mergeObject(null, FillUpdate.getSchema()));
                        break;

                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        /**
         * Writes stateUpdate first, throwing if it is missing, and then each fill as a repeated
         * field 2.
         */
        public void writeTo(Output output, DeltaUpdate message) throws IOException
        {
            if(message.stateUpdate == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.stateUpdate, OrderState.getSchema(), false);


            // A null list writes nothing, and so does an empty one.
            if(message.fillUpdate != null)
            {
                for(FillUpdate fillUpdate : message.fillUpdate)
                {
                    // Null entries are skipped; the true flag marks each written FillUpdate as one
                    // element of a repeated field.
                    if(fillUpdate != null)
                        output.writeObject(2, fillUpdate, FillUpdate.getSchema(), true);
                }
            }
        }

        /**
         * Only 1 and 2 are known; other numbers give null.
         */
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "stateUpdate";
                case 2: return "fillUpdate";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = __fieldMap.get(name);
            return number == null ? 0 : number;
        }

        /**
         * Kept in step with getFieldName and the mergeFrom cases.
         */
        private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
        static
        {
            __fieldMap.put("stateUpdate", 1);
            __fieldMap.put("fillUpdate", 2);
        }

    }

    /**
     * Complete view of an order: the required placement parameters and current state plus an
     * optional list of fills. It is decoded and encoded the same way as DeltaUpdate, with fills as
     * repeated field 3.
     */
    public static final class Snapshot implements Externalizable, Message<Snapshot>, Schema<Snapshot>
    {
        
        public static Schema<Snapshot> getSchema()
        {
            return DEFAULT_INSTANCE;
        }

        public static Snapshot getDefaultInstance()
        {
            return DEFAULT_INSTANCE;
        }

        static final Snapshot DEFAULT_INSTANCE = new Snapshot();

        /**
         * Required, together with orderState; both are set by the two-argument constructor.
         */
        private PlaceParameters placeParameters;
        private OrderState orderState;
        /**
         * Created lazily like DeltaUpdate.fillUpdate, and null when the message has no fills.
         */
        private List<FillUpdate> fill;

        public Snapshot()
        {

        }

        /**
         * Sets both required fields; fill stays null.
         */
        public Snapshot(PlaceParameters placeParameters, OrderState orderState)
        {
            this.placeParameters = placeParameters;
            this.orderState = orderState;
        }

        @Override
        public String toString()
        {
            return "Snapshot{placeParameters=" + placeParameters + ", orderState=" + orderState + ", fill=" + fill + '}';
        }

        // getters and setters

        // placeParameters

        public PlaceParameters getPlaceParameters()
        {
            return placeParameters;
        }

        public Snapshot setPlaceParameters(PlaceParameters placeParameters)
        {
            this.placeParameters = placeParameters;
            return this;
        }

        // orderState

        public OrderState getOrderState()
        {
            return orderState;
        }

        public Snapshot setOrderState(OrderState orderState)
        {
            this.orderState = orderState;
            return this;
        }

        // fill

        public List<FillUpdate> getFillList()
        {
            return fill;
        }

        /**
         * Keeps the given list by reference, without copying it.
         */
        public Snapshot setFillList(List<FillUpdate> fill)
        {
            this.fill = fill;
            return this;
        }

        // fill

        public FillUpdate getFill(int index)
        {
            // Null when no list exists; otherwise List.get applies its own bounds check.
            return fill == null ? null : fill.get(index);
        }

        // fill
        
        public int getFillCount()
        {
            return fill == null ? 0 : fill.size();
        }

        /**
         * A null element is accepted and kept in the list but skipped by writeTo.
         */
        public Snapshot addFill(FillUpdate fill)
        {
            if(this.fill == null)
                this.fill = new ArrayList<FillUpdate>();
            this.fill.add(fill);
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

        public Schema<Snapshot> cachedSchema()
        {
            return DEFAULT_INSTANCE;
        }

        // schema methods

        public Snapshot newMessage()
        {
            return new Snapshot();
        }

        public Class<Snapshot> typeClass()
        {
            return Snapshot.class;
        }

        public String messageName()
        {
            return Snapshot.class.getSimpleName();
        }

        public String messageFullName()
        {
            return Snapshot.class.getName();
        }

        /**
         * Requires both placeParameters and orderState; the fills are not checked.
         */
        public boolean isInitialized(Snapshot message)
        {
            return
                message.placeParameters != null &&
                message.orderState != null;
        }

        /**
         * Fields 1 and 2 merge into existing values, and field 3 appends a new FillUpdate on each
         * occurrence; the loop ends at field number 0.
         */
        public void mergeFrom(Input input, Snapshot message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        message.placeParameters = input.mergeObject(message.placeParameters, PlaceParameters.getSchema());
                        break;

                    case 2:
                        message.orderState = input.mergeObject(message.orderState, OrderState.getSchema());
                        break;

                    case 3:
                        // Creates the list on the first fill decoded; the elements of a list that
                        // was already set are kept and new ones are appended after them.
                        if(message.fill == null)
                            message.fill = new ArrayList<FillUpdate>();
                        // A null existing value makes mergeObject start a fresh FillUpdate for
                        // each element.
                        message.fill.add(input.mergeObject(null, FillUpdate.getSchema()));
                        break;

                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        /**
         * Both required fields are checked and written before any fill, so a missing orderState
         * throws after placeParameters has already been written.
         */
        public void writeTo(Output output, Snapshot message) throws IOException
        {
            if(message.placeParameters == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.placeParameters, PlaceParameters.getSchema(), false);


            if(message.orderState == null)
                throw new UninitializedMessageException(message);
            output.writeObject(2, message.orderState, OrderState.getSchema(), false);


            // Each non-null fill becomes one field 3 entry flagged as repeated; null entries and a
            // null list produce no output.
            if(message.fill != null)
            {
                for(FillUpdate fill : message.fill)
                {
                    if(fill != null)
                        output.writeObject(3, fill, FillUpdate.getSchema(), true);
                }
            }
        }

        /**
         * Numbers 1 to 3 are known; any other number gives null.
         */
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "placeParameters";
                case 2: return "orderState";
                case 3: return "fill";
                default: return null;
            }
        }


        public int getFieldNumber(String name)
        {
            final Integer number = __fieldMap.get(name);
            return number == null ? 0 : number;
        }

        /**
         * Kept in step with getFieldName and the case labels in mergeFrom.
         */
        private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
        static
        {
            __fieldMap.put("placeParameters", 1);
            __fieldMap.put("orderState", 2);
            __fieldMap.put("fill", 3);
        }
    }

    /**
     * Parameters an order was placed with. The first seven fields are required; the rest are
     * optional. Numbers 9 and 11 are not used, so on decode they fall to handleUnknownField.
     */
    public static final class PlaceParameters implements Externalizable, Message<PlaceParameters>, Schema<PlaceParameters>
    {

        public static Schema<PlaceParameters> getSchema()
        {
            return DEFAULT_INSTANCE;
        }

        public static PlaceParameters getDefaultInstance()
        {
            return DEFAULT_INSTANCE;
        }

        static final PlaceParameters DEFAULT_INSTANCE = new PlaceParameters();

        /**
         * Required nested message, encoded as field 1 with Originator.getSchema.
         */
        private Originator originator;
        private BrokerAccount brokerAccount;
        private String account;
        private String instrument;
        private Side side;
        private OrderDuration duration;
        /**
         * Boxed so that unset (null) can be told apart from 0; it is encoded as uint64.
         */
        private Long time;
        private String brokerUrl;
        private ByteString ifDoneParentId;
        private ByteString parentOrderId;
        /**
         * Encoded as uint32; null leaves field 13 out of the output.
         */
        private Integer parentOrderFills;
        private String clientTag;
        private ExecutionPolicy executionPolicy;

        public PlaceParameters()
        {
            
        }

        /**
         * Sets the seven required fields; the six optional ones stay null.
         */
        public PlaceParameters(
            Originator originator,
            BrokerAccount brokerAccount,
            String account,
            String instrument,
            Side side,
            OrderDuration duration,
            Long time)
        {
            this.originator = originator;
            this.brokerAccount = brokerAccount;
            this.account = account;
            this.instrument = instrument;
            this.side = side;
            this.duration = duration;
            this.time = time;
        }

        @Override
        public String toString()
        {
            return "PlaceParameters{originator=" + originator + ", brokerAccount=" + brokerAccount + ", account="
                    + account + ", instrument=" + instrument + ", side=" + side + ", duration=" + duration + ", time="
                    + time + ", brokerUrl=" + brokerUrl + ", ifDoneParentId=" + ifDoneParentId + ", parentOrderId="
                    + parentOrderId + ", parentOrderFills=" + parentOrderFills + ", clientTag=" + clientTag
                    + ", executionPolicy=" + executionPolicy + '}';
        }

        // getters and setters

        // originator

        public Originator getOriginator()
        {
            return originator;
        }


        public PlaceParameters setOriginator(Originator originator)
        {
            this.originator = originator;
            return this;
        }

        // brokerAccount

        public BrokerAccount getBrokerAccount()
        {
            return brokerAccount;
        }


        public PlaceParameters setBrokerAccount(BrokerAccount brokerAccount)
        {
            this.brokerAccount = brokerAccount;
            return this;
        }

        // account

        public String getAccount()
        {
            return account;
        }


        public PlaceParameters setAccount(String account)
        {
            this.account = account;
            return this;
        }

        // instrument

        public String getInstrument()
        {
            return instrument;
        }


        public PlaceParameters setInstrument(String instrument)
        {
            this.instrument = instrument;
            return this;
        }

        // side

        public Side getSide()
        {
            return side;
        }


        public PlaceParameters setSide(Side side)
        {
            this.side = side;
            return this;
        }

        // duration

        public OrderDuration getDuration()
        {
            return duration;
        }


        public PlaceParameters setDuration(OrderDuration duration)
        {
            this.duration = duration;
            return this;
        }

        // time

        public Long getTime()
        {
            return time;
        }


        public PlaceParameters setTime(Long time)
        {
            this.time = time;
            return this;
        }

        // brokerUrl

        public String getBrokerUrl()
        {
            return brokerUrl;
        }


        public PlaceParameters setBrokerUrl(String brokerUrl)
        {
            this.brokerUrl = brokerUrl;
            return this;
        }

        // ifDoneParentId

        public ByteString getIfDoneParentId()
        {
            return ifDoneParentId;
        }


        public PlaceParameters setIfDoneParentId(ByteString ifDoneParentId)
        {
            this.ifDoneParentId = ifDoneParentId;
            return this;
        }

        // parentOrderId

        public ByteString getParentOrderId()
        {
            return parentOrderId;
        }


        public PlaceParameters setParentOrderId(ByteString parentOrderId)
        {
            this.parentOrderId = parentOrderId;
            return this;
        }

        // parentOrderFills

        public Integer getParentOrderFills()
        {
            return parentOrderFills;
        }


        public PlaceParameters setParentOrderFills(Integer parentOrderFills)
        {
            this.parentOrderFills = parentOrderFills;
            return this;
        }

        // clientTag

        public String getClientTag()
        {
            return clientTag;
        }


        public PlaceParameters setClientTag(String clientTag)
        {
            this.clientTag = clientTag;
            return this;
        }

        // executionPolicy

        public ExecutionPolicy getExecutionPolicy()
        {
            return executionPolicy;
        }


        public PlaceParameters setExecutionPolicy(ExecutionPolicy executionPolicy)
        {
            this.executionPolicy = executionPolicy;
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

        public Schema<PlaceParameters> cachedSchema()
        {
            return DEFAULT_INSTANCE;
        }

        // schema methods

        public PlaceParameters newMessage()
        {
            return new PlaceParameters();
        }

        public Class<PlaceParameters> typeClass()
        {
            return PlaceParameters.class;
        }

        public String messageName()
        {
            return PlaceParameters.class.getSimpleName();
        }

        public String messageFullName()
        {
            return PlaceParameters.class.getName();
        }

        /**
         * True only when all seven required fields, originator through time, are non-null;
         * optional fields and nested required fields are not checked.
         */
        public boolean isInitialized(PlaceParameters message)
        {
            return
                message.originator != null &&
                message.brokerAccount != null &&
                message.account != null &&
                message.instrument != null &&
                message.side != null &&
                message.duration != null &&
                message.time != null;
        }

        /**
         * Strings, bytes and numbers overwrite what is there, while originator, brokerAccount,
         * duration and executionPolicy merge into existing values. The switch has no case for 9 or
         * 11, so those numbers go to the default branch.
         */
        public void mergeFrom(Input input, PlaceParameters message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        message.originator = input.mergeObject(message.originator, Originator.getSchema());
                        break;
                    case 2:
                        message.brokerAccount = input.mergeObject(message.brokerAccount, BrokerAccount.getSchema());
                        break;
                    case 3:
                        // The last occurrence of field 3 wins, as for every other scalar field
                        // here.
                        message.account = input.readString();
                        break;
                    case 4:
                        message.instrument = input.readString();
                        break;
                    case 5:
                        // The int read from the wire is turned into a Side through Side.valueOf;
                        // writeTo sends side.number, so the two have to map the same numbers to
                        // the same constants.
                        message.side = Side.valueOf(input.readEnum());
                        break;
                    case 6:
                        message.duration = input.mergeObject(message.duration, OrderDuration.getSchema());
                        break;
                    case 7:
                        // readUInt64 returns a Java long, so a wire value above Long.MAX_VALUE is
                        // stored as a negative Long.
                        message.time = input.readUInt64();
                        break;
                    case 8:
                        message.brokerUrl = input.readString();
                        break;
                    // Field 10 follows field 8 with no case for 9, so a field 9 in the stream goes
                    // to handleUnknownField.
                    case 10:
                        message.ifDoneParentId = input.readBytes();
                        break;
                    case 12:
                        message.parentOrderId = input.readBytes();
                        break;
                    // Field 13 carries an unsigned 32-bit value into an Integer.
                    case 13:
                        message.parentOrderFills = input.readUInt32();
                        break;
                    case 14:
                        message.clientTag = input.readString();
                        break;
                    case 15:
                        // Field 15 still fits a one-byte tag in protobuf: (15 << 3) | 2 = 122,
                        // which is below 128.
                        message.executionPolicy = input.mergeObject(message.executionPolicy, ExecutionPolicy.getSchema());
                        break;
                    default:
                        input.handleUnknownField(number, this);
            }   
        }
    }


        /**
         * Checks and writes the seven required fields in number order, throwing at the first null,
         * so the fields before it are already in output; after that it writes each optional field
         * that is non-null.
         */
        public void writeTo(Output output, PlaceParameters message) throws IOException
        {
            if(message.originator == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.originator, Originator.getSchema(), false);


            if(message.brokerAccount == null)
                throw new UninitializedMessageException(message);
            output.writeObject(2, message.brokerAccount, BrokerAccount.getSchema(), false);


            if(message.account == null)
                throw new UninitializedMessageException(message);
            output.writeString(3, message.account, false);


            if(message.instrument == null)
                throw new UninitializedMessageException(message);
            output.writeString(4, message.instrument, false);


            if(message.side == null)
                throw new UninitializedMessageException(message);
            // The enum goes out as its number field, the value Side.valueOf receives back in
            // mergeFrom.
            output.writeEnum(5, message.side.number, false);


            if(message.duration == null)
                throw new UninitializedMessageException(message);
            output.writeObject(6, message.duration, OrderDuration.getSchema(), false);


            if(message.time == null)
                throw new UninitializedMessageException(message);
            // Unboxing time to long happens here; the null check just above keeps it from
            // throwing.
            output.writeUInt64(7, message.time, false);

            // From here on every field is optional and is written only when non-null; unset fields
            // produce no bytes.
            if(message.brokerUrl != null)
                output.writeString(8, message.brokerUrl, false);

            if(message.ifDoneParentId != null)
                output.writeBytes(10, message.ifDoneParentId, false);

            if(message.parentOrderId != null)
                output.writeBytes(12, message.parentOrderId, false);

            if(message.parentOrderFills != null)
                output.writeUInt32(13, message.parentOrderFills, false);

            if(message.clientTag != null)
                output.writeString(14, message.clientTag, false);

            if(message.executionPolicy != null)
                output.writeObject(15, message.executionPolicy, ExecutionPolicy.getSchema(), false);
        }

        /**
         * Skips 9 and 11 as mergeFrom does; those numbers and any other unknown number give null.
         */
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "originator";
                case 2: return "brokerAccount";
                case 3: return "account";
                case 4: return "instrument";
                case 5: return "side";
                case 6: return "duration";
                case 7: return "time";
                case 8: return "brokerUrl";
                case 10: return "ifDoneParentId";
                case 12: return "parentOrderId";
                case 13: return "parentOrderFills";
                case 14: return "clientTag";
                case 15: return "executionPolicy";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = __fieldMap.get(name);
            return number == null ? 0 : number;
        }

        /**
         * Thirteen entries that must agree with getFieldName and mergeFrom, including the gaps at
         * 9 and 11.
         */
        private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
        static
        {
            __fieldMap.put("originator", 1);
            __fieldMap.put("brokerAccount", 2);
            __fieldMap.put("account", 3);
            __fieldMap.put("instrument", 4);
            __fieldMap.put("side", 5);
            __fieldMap.put("duration", 6);
            __fieldMap.put("time", 7);
            __fieldMap.put("brokerUrl", 8);
            __fieldMap.put("ifDoneParentId", 10);
            __fieldMap.put("parentOrderId", 12);
            __fieldMap.put("parentOrderFills", 13);
            __fieldMap.put("clientTag", 14);
            __fieldMap.put("executionPolicy", 15);
        }

    }

    /**
     * Current state of an order: a repeated list of modification ids, four required fields and
     * several optional ones. Numbers 3 and 5 are not used. The Java field orderType is exposed on
     * the wire and in the name map as "type".
     */
    public static final class OrderState implements Externalizable, Message<OrderState>, Schema<OrderState>
    {

        public static Schema<OrderState> getSchema()
        {
            return DEFAULT_INSTANCE;
        }

        public static OrderState getDefaultInstance()
        {
            return DEFAULT_INSTANCE;
        }

        static final OrderState DEFAULT_INSTANCE = new OrderState();

        /**
         * Repeated bytes field 1, created lazily on the first add or decode.
         */
        private List<ByteString> modificationIdChain;
        private OrderType orderType;
        private Decimal quantity;
        private OrderStatus status;
        private EventTimestamp lastUpdate;
        private String exchangeOrderId;
        private Integer version;
        private String currentCounterpartyId;
        private String settlementCounterpartyName;
        private String executionCounterpartyName;
        private ByteString ocoGroup;
        /**
         * Optional nested message, field 14, written only when non-null.
         */
        private OrderStateFlag flags;

        public OrderState()
        {
            
        }

        /**
         * Sets the four required fields; the list and the optional fields stay null.
         */
        public OrderState(
            OrderType orderType,
            Decimal quantity,
            OrderStatus status,
            EventTimestamp lastUpdate)
        {
            this.orderType = orderType;
            this.quantity = quantity;
            this.status = status;
            this.lastUpdate = lastUpdate;
        }

        @Override
        public String toString()
        {
            // Labels orderType as "type", the same name used by getType and the field map.
            return "OrderState{modificationIdChain=" + modificationIdChain + ", type=" + orderType + ", quantity=" + quantity
                    + ", status=" + status + ", lastUpdate=" + lastUpdate + ", exchangeOrderId=" + exchangeOrderId
                    + ", version=" + version + ", currentCounterpartyId=" + currentCounterpartyId
                    + ", settlementCounterpartyName=" + settlementCounterpartyName + ", executionCounterpartyName="
                    + executionCounterpartyName + ", ocoGroup=" + ocoGroup + ", flags=" + flags + '}';
        }

        // getters and setters

        // modificationIdChain

        public List<ByteString> getModificationIdChainList()
        {
            return modificationIdChain;
        }


        /**
         * Keeps the caller's list by reference.
         */
        public OrderState setModificationIdChainList(List<ByteString> modificationIdChain)
        {
            this.modificationIdChain = modificationIdChain;
            return this;
        }

        // modificationIdChain

        public ByteString getModificationIdChain(int index)
        {
            // Null when the list is absent; otherwise List.get checks the index.
            return modificationIdChain == null ? null : modificationIdChain.get(index);
        }

        // modificationIdChain

        public int getModificationIdChainCount()
        {
            // 0 for a null list as well as for an empty one.
            return modificationIdChain == null ? 0 : modificationIdChain.size();
        }

        // modificationIdChain

        public OrderState addModificationIdChain(ByteString modificationIdChain)
        {
            if(this.modificationIdChain == null)
                this.modificationIdChain = new ArrayList<ByteString>();
            this.modificationIdChain.add(modificationIdChain);
            return this;
        }

        // type

        public OrderType getType()
        {
            return orderType;
        }


        public OrderState setType(OrderType orderType)
        {
            this.orderType = orderType;
            return this;
        }

        // quantity

        public Decimal getQuantity()
        {
            return quantity;
        }


        public OrderState setQuantity(Decimal quantity)
        {
            this.quantity = quantity;
            return this;
        }

        // status

        public OrderStatus getStatus()
        {
            return status;
        }


        public OrderState setStatus(OrderStatus status)
        {
            this.status = status;
            return this;
        }

        // lastUpdate

        public EventTimestamp getLastUpdate()
        {
            return lastUpdate;
        }


        public OrderState setLastUpdate(EventTimestamp lastUpdate)
        {
            this.lastUpdate = lastUpdate;
            return this;
        }

        // exchangeOrderId

        public String getExchangeOrderId()
        {
            return exchangeOrderId;
        }


        public OrderState setExchangeOrderId(String exchangeOrderId)
        {
            this.exchangeOrderId = exchangeOrderId;
            return this;
        }

        // version

        public Integer getVersion()
        {
            return version;
        }


        public OrderState setVersion(Integer version)
        {
            this.version = version;
            return this;
        }

        // currentCounterpartyId

        public String getCurrentCounterpartyId()
        {
            return currentCounterpartyId;
        }


        public OrderState setCurrentCounterpartyId(String currentCounterpartyId)
        {
            this.currentCounterpartyId = currentCounterpartyId;
            return this;
        }

        // settlementCounterpartyName

        public String getSettlementCounterpartyName()
        {
            return settlementCounterpartyName;
        }


        public OrderState setSettlementCounterpartyName(String settlementCounterpartyName)
        {
            this.settlementCounterpartyName = settlementCounterpartyName;
            return this;
        }

        // executionCounterpartyName

        public String getExecutionCounterpartyName()
        {
            return executionCounterpartyName;
        }


        public OrderState setExecutionCounterpartyName(String executionCounterpartyName)
        {
            this.executionCounterpartyName = executionCounterpartyName;
            return this;
        }

        // ocoGroup

        public ByteString getOcoGroup()
        {
            return ocoGroup;
        }


        public OrderState setOcoGroup(ByteString ocoGroup)
        {
            this.ocoGroup = ocoGroup;
            return this;
        }

        // flags

        public OrderStateFlag getFlags()
        {
            return flags;
        }


        public OrderState setFlags(OrderStateFlag flags)
        {
            this.flags = flags;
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

        public Schema<OrderState> cachedSchema()
        {
            return DEFAULT_INSTANCE;
        }

        // schema methods

        public OrderState newMessage()
        {
            return new OrderState();
        }

        public Class<OrderState> typeClass()
        {
            return OrderState.class;
        }

        public String messageName()
        {
            return OrderState.class.getSimpleName();
        }

        public String messageFullName()
        {
            return OrderState.class.getName();
        }

        /**
         * Checks orderType, quantity, status and lastUpdate; the id list and the optional fields
         * are not part of the check.
         */
        public boolean isInitialized(OrderState message)
        {
            return
                message.orderType != null &&
                message.quantity != null &&
                message.status != null &&
                message.lastUpdate != null;
        }

        /**
         * Field 1 appends one id per occurrence, nested message fields merge into existing values,
         * and strings, numbers and bytes overwrite. Numbers 3 and 5, like any number not listed,
         * go to handleUnknownField.
         */
        public void mergeFrom(Input input, OrderState message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Creates the list on the first id, so a message without ids keeps a null
                        // list.
                        if(message.modificationIdChain == null)
                            message.modificationIdChain = new ArrayList<ByteString>();
                        // Each field 1 entry is added in stream order; for example, ids A, B, C on
                        // the wire give a list of A, B, C appended after any entries already
                        // present.
                        message.modificationIdChain.add(input.readBytes());
                        break;
                    case 2:
                        message.orderType = input.mergeObject(message.orderType, OrderType.getSchema());
                        break;

                    // Field 4 comes right after field 2 with no case for 3.
                    case 4:
                        message.quantity = input.mergeObject(message.quantity, Decimal.getSchema());
                        break;

                    // Field 6 comes after field 4 with no case for 5.
                    case 6:
                        message.status = input.mergeObject(message.status, OrderStatus.getSchema());
                        break;

                    case 7:
                        message.lastUpdate = input.mergeObject(message.lastUpdate, EventTimestamp.getSchema());
                        break;

                    case 8:
                        message.exchangeOrderId = input.readString();
                        break;
                    case 9:
                        // readUInt32 returns a Java int, so a wire value above 2147483647 is
                        // stored as a negative Integer.
                        message.version = input.readUInt32();
                        break;
                    case 10:
                        message.currentCounterpartyId = input.readString();
                        break;
                    case 11:
                        message.settlementCounterpartyName = input.readString();
                        break;
                    case 12:
                        message.executionCounterpartyName = input.readString();
                        break;
                    case 13:
                        message.ocoGroup = input.readBytes();
                        break;
                    case 14:
                        message.flags = input.mergeObject(message.flags, OrderStateFlag.getSchema());
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        /**
         * Writes the repeated ids first and then checks the required fields, so a missing
         * orderType throws after the ids have already been written.
         */
        public void writeTo(Output output, OrderState message) throws IOException
        {
            // A null list or an empty list writes nothing for field 1.
            if(message.modificationIdChain != null)
            {
                for(ByteString modificationIdChain : message.modificationIdChain)
                {
                    // Null ids are skipped; the true flag marks each one as an element of the
                    // repeated field 1.
                    if(modificationIdChain != null)
                        output.writeBytes(1, modificationIdChain, true);
                }
            }

            // The required fields 2, 4, 6 and 7 are checked and written one at a time in number
            // order.
            if(message.orderType == null)
                throw new UninitializedMessageException(message);
            output.writeObject(2, message.orderType, OrderType.getSchema(), false);


            if(message.quantity == null)
                throw new UninitializedMessageException(message);
            output.writeObject(4, message.quantity, Decimal.getSchema(), false);


            if(message.status == null)
                throw new UninitializedMessageException(message);
            output.writeObject(6, message.status, OrderStatus.getSchema(), false);


            if(message.lastUpdate == null)
                throw new UninitializedMessageException(message);
            output.writeObject(7, message.lastUpdate, EventTimestamp.getSchema(), false);


            // From here on every field is optional and written only when non-null.
            if(message.exchangeOrderId != null)
                output.writeString(8, message.exchangeOrderId, false);

            if(message.version != null)
                output.writeUInt32(9, message.version, false);

            if(message.currentCounterpartyId != null)
                output.writeString(10, message.currentCounterpartyId, false);

            if(message.settlementCounterpartyName != null)
                output.writeString(11, message.settlementCounterpartyName, false);

            if(message.executionCounterpartyName != null)
                output.writeString(12, message.executionCounterpartyName, false);

            if(message.ocoGroup != null)
                output.writeBytes(13, message.ocoGroup, false);

            if(message.flags != null)
                output.writeObject(14, message.flags, OrderStateFlag.getSchema(), false);
        }

        /**
         * Gives "type" for 2 and null for 3, 5 and any other number not listed.
         */
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "modificationIdChain";
                case 2: return "type";
                case 4: return "quantity";
                case 6: return "status";
                case 7: return "lastUpdate";
                case 8: return "exchangeOrderId";
                case 9: return "version";
                case 10: return "currentCounterpartyId";
                case 11: return "settlementCounterpartyName";
                case 12: return "executionCounterpartyName";
                case 13: return "ocoGroup";
                case 14: return "flags";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = __fieldMap.get(name);
            return number == null ? 0 : number;
        }

        /**
         * Twelve entries, keyed by wire name: "type" maps to 2 even though the Java field is
         * orderType.
         */
        private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
        static
        {
            __fieldMap.put("modificationIdChain", 1);
            __fieldMap.put("type", 2);
            __fieldMap.put("quantity", 4);
            __fieldMap.put("status", 6);
            __fieldMap.put("lastUpdate", 7);
            __fieldMap.put("exchangeOrderId", 8);
            __fieldMap.put("version", 9);
            __fieldMap.put("currentCounterpartyId", 10);
            __fieldMap.put("settlementCounterpartyName", 11);
            __fieldMap.put("executionCounterpartyName", 12);
            __fieldMap.put("ocoGroup", 13);
            __fieldMap.put("flags", 14);
        }

    }
}
