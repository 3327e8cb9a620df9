/*
 * Describes an archive query: an optional list of user account strings, a required item limit,
 * required lower and upper creation-time bounds, and two optional flags. The class is its own
 * protostuff schema. writeTo writes each account as a repeated field 2, then the three required
 * numbers, then each flag only when it is not the default object. mergeFrom reads fields until the
 * 0 end marker and, even if reading throws, leaves the account list unmodifiable or empty. Java
 * serialization delegates to GraphIOUtil, with this object as both message and schema.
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
import java.util.ArrayList;
import java.util.List;

public final class ArchiveRequest implements Externalizable, Message<ArchiveRequest>, Schema<ArchiveRequest>
{


    public static Schema<ArchiveRequest> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ArchiveRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Static fields initialize in textual order, so this instance is built before the two default
     * flags below are assigned, and its own two flag fields therefore start null rather than
     * false.
     */
    static final ArchiveRequest DEFAULT_INSTANCE = new ArchiveRequest();

    /**
     * Created with new, so these are distinct objects from Boolean.FALSE; writeTo compares the
     * flags against them by reference.
     */
    static final Boolean DEFAULT_ALL_ACCOUNTS = new Boolean(false);
    static final Boolean DEFAULT_INCLUDE_AUTOMATION_ORDERS = new Boolean(false);

    private List<String> userAccount;
    private Integer maxItems;
    private Long minCreatedAt;
    private Long maxCreatedAt;
    /**
     * Each new instance holds the very default object, which is what lets writeTo leave the flag
     * out.
     */
    private Boolean allAccounts = DEFAULT_ALL_ACCOUNTS;
    private Boolean includeAutomationOrders = DEFAULT_INCLUDE_AUTOMATION_ORDERS;

    public ArchiveRequest()
    {
        
    }

    /**
     * Sets the three values isInitialized requires; the account list stays null and both flags
     * keep their default objects.
     */
    public ArchiveRequest(
        Integer maxItems,
        Long minCreatedAt,
        Long maxCreatedAt
    )
    {
        this.maxItems = maxItems;
        this.minCreatedAt = minCreatedAt;
        this.maxCreatedAt = maxCreatedAt;
    }
    
    public String toString() {
        return "ArchiveRequest{" +
        "userAccount=" + userAccount +
        ", maxItems=" + maxItems +
        ", minCreatedAt=" + minCreatedAt +
        ", maxCreatedAt=" + maxCreatedAt +
        ", allAccounts=" + allAccounts +
        ", includeAutomationOrders=" + includeAutomationOrders +
        '}';
    }
    
    // userAccount

    public List<String> getUserAccountList()
    {
        return userAccount;
    }

    public ArchiveRequest setUserAccountList(List<String> userAccount)
    {
        this.userAccount = userAccount;
        return this;
    }

    public String getUserAccount(int index)
    {
        // With no list, any index gives null; with a list, an out-of-range index throws from
        // List.get.
        return userAccount == null ? null : userAccount.get(index);
    }

    public int getUserAccountCount()
    {
        return userAccount == null ? 0 : userAccount.size();
    }

    /**
     * Creates the list on the first add. After mergeFrom the list is unmodifiable or the shared
     * empty list, so this throws UnsupportedOperationException unless a new list is set first.
     */
    public ArchiveRequest addUserAccount(String userAccount)
    {
        if(this.userAccount == null)
            this.userAccount = new ArrayList<String>();

        this.userAccount.add(userAccount);
        return this;
    }

    // maxItems

    public Integer getMaxItems()
    {
        return maxItems;
    }

    public ArchiveRequest setMaxItems(Integer maxItems)
    {
        this.maxItems = maxItems;
        return this;
    }

    // minCreatedAt

    public Long getMinCreatedAt()
    {
        return minCreatedAt;
    }

    public ArchiveRequest setMinCreatedAt(Long minCreatedAt)
    {
        this.minCreatedAt = minCreatedAt;
        return this;
    }

    // maxCreatedAt

    public Long getMaxCreatedAt()
    {
        return maxCreatedAt;
    }

    public ArchiveRequest setMaxCreatedAt(Long maxCreatedAt)
    {
        this.maxCreatedAt = maxCreatedAt;
        return this;
    }

    // allAccounts

    public Boolean getAllAccounts()
    {
        return allAccounts;
    }

    public ArchiveRequest setAllAccounts(Boolean allAccounts)
    {
        this.allAccounts = allAccounts;
        return this;
    }

    // includeAutomationOrders

    public Boolean getIncludeAutomationOrders()
    {
        return includeAutomationOrders;
    }

    public ArchiveRequest setIncludeAutomationOrders(Boolean includeAutomationOrders)
    {
        this.includeAutomationOrders = includeAutomationOrders;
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

    public Schema<ArchiveRequest> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }
    
    // schema methods

    public ArchiveRequest newMessage()
    {
        return new ArchiveRequest();
    }
    
    public Class<ArchiveRequest> typeClass()
    {
        return ArchiveRequest.class;
    }

    public String messageName()
    {
        return ArchiveRequest.class.getSimpleName();
    }

    public String messageFullName()
    {
        return ArchiveRequest.class.getName();
    }

    /**
     * Only maxItems, minCreatedAt and maxCreatedAt are required; the account list and both flags
     * may be absent.
     */
    public boolean isInitialized(ArchiveRequest message)
    {
        return message.maxItems != null
            && message.minCreatedAt != null
            && message.maxCreatedAt != null;
    }

    public void mergeFrom(Input input, ArchiveRequest message) throws IOException
    {
        // The finally block below also runs when reading throws, so the list is wrapped either
        // way.
        try {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 2:
                    // Each field-2 occurrence appends one account, and the list is created on the
                    // first one.
                    if(message.userAccount == null)
                        message.userAccount = new ArrayList<String>();
                    message.userAccount.add(input.readString());
                    break;
                case 4:
                    // The unsigned 32-bit value lands in a signed Integer, so values above
                    // Integer.MAX_VALUE appear negative; the 64-bit bounds behave the same way in
                    // Long.
                    message.maxItems = input.readUInt32();
                    break;
                case 5:
                    message.minCreatedAt = input.readUInt64();
                    break;
                case 6:
                    message.maxCreatedAt = input.readUInt64();
                    break;
                case 7:
                    // readBool's result autoboxes to Boolean.TRUE or Boolean.FALSE, never to the
                    // default object, so a false read here is written again by writeTo.
                    message.allAccounts = input.readBool();
                    break;
                case 8:
                    message.includeAutomationOrders = input.readBool();
                    break;
                default:
                    input.handleUnknownField(number, this);
            }   
        }
        }finally{
          // A null list becomes the shared empty list, so after any merge getUserAccountList is
          // never null and getUserAccountCount gives 0 when no accounts were read.
          if(message.userAccount != null)
              message.userAccount = java.util.Collections.unmodifiableList(message.userAccount);
          else
              message.userAccount = java.util.Collections.emptyList();
        }
    }


    public void writeTo(Output output, ArchiveRequest message) throws IOException
    {
        // Null entries are skipped, so the list [a, null, b] writes two field-2 values; the true
        // flag marks the field as repeated.
        if(message.userAccount != null)
        {
            for(String userAccount : message.userAccount)
            {
                if(userAccount != null)
                    output.writeString(2, userAccount, true);
            }
        }

        // Each required number is checked just before it is written, so a missing maxItems throws
        // after the accounts have already gone to the output.
        if(message.maxItems == null)
            throw new UninitializedMessageException(message);
        output.writeUInt32(4, message.maxItems, false);

        if(message.minCreatedAt == null)
            throw new UninitializedMessageException(message);
        output.writeUInt64(5, message.minCreatedAt, false);

        if(message.maxCreatedAt == null)
            throw new UninitializedMessageException(message);
        output.writeUInt64(6, message.maxCreatedAt, false);

        // The check is by reference: the default object is omitted, while any other Boolean is
        // written, including the Boolean.FALSE that setAllAccounts(false) autoboxes to.
        if(message.allAccounts != null && message.allAccounts != DEFAULT_ALL_ACCOUNTS)
             output.writeBool(7, message.allAccounts, false);

        if(message.includeAutomationOrders != null && message.includeAutomationOrders != DEFAULT_INCLUDE_AUTOMATION_ORDERS)
             output.writeBool(8, message.includeAutomationOrders, false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 2: return "userAccount";
            case 4: return "maxItems";
            case 5: return "minCreatedAt";
            case 6: return "maxCreatedAt";
            case 7: return "allAccounts";
            case 8: return "includeAutomationOrders";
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
        __fieldMap.put("userAccount", 2);
        __fieldMap.put("maxItems", 4);
        __fieldMap.put("minCreatedAt", 5);
        __fieldMap.put("maxCreatedAt", 6);
        __fieldMap.put("allAccounts", 7);
        __fieldMap.put("includeAutomationOrders", 8);
    }
    
}
