/*
 * Builds and parses a subscription request in protostuff form. It has a repeated userAccount
 * string list as field 2, a required uint32 maxItems as field 4, and two optional booleans,
 * allAccounts and includeAutomationOrders, as fields 5 and 6, both starting at false. As its own
 * Schema, the class writes each non-null account, then maxItems, then each boolean unless it still
 * holds the default object itself. It reads fields until the input returns 0. After any merge,
 * complete or not, the account list becomes read-only, which limits what can be done with the
 * message afterwards.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class SubscriptionRequest 
implements Externalizable, Message<SubscriptionRequest>, Schema<SubscriptionRequest>
{

    public static Schema<SubscriptionRequest> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static SubscriptionRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final SubscriptionRequest DEFAULT_INSTANCE = new SubscriptionRequest();

    /**
     * Created with new Boolean, so each is a distinct object from Boolean.FALSE. writeTo compares
     * against these by reference: a false set through a setter or read by mergeFrom is the
     * autoboxed Boolean.FALSE, so it is not this object and does get written.
     */
    static final Boolean DEFAULT_ALL_ACCOUNTS = new Boolean(false);
    static final Boolean DEFAULT_INCLUDE_AUTOMATION_ORDERS = new Boolean(false);

    /**
     * Null until an account is added or a merge runs. After mergeFrom it is never null, but it is
     * unmodifiable.
     */
    private List<String> userAccount;
    private Integer maxItems;
    /**
     * Both flags start out holding the default objects themselves, so a fresh message omits fields
     * 5 and 6 when written.
     */
    private Boolean allAccounts = DEFAULT_ALL_ACCOUNTS;
    private Boolean includeAutomationOrders = DEFAULT_INCLUDE_AUTOMATION_ORDERS;

    public SubscriptionRequest()
    {
        
    }

    // constructor

    public SubscriptionRequest(
        Integer maxItems
    )
    {
        // Sets only the required maxItems. The account list stays null and both flags keep their
        // default objects.
        this.maxItems = maxItems;
    }

    @Override
    public String toString()
    {
        return "SubscriptionRequest{" + "userAccount=" + userAccount + ", maxItems=" + maxItems + ", allAccounts=" + allAccounts + ", includeAutomationOrders=" + includeAutomationOrders + '}';
    }

    // getters and setters

    // userAccount

    public List<String> getUserAccountList()
    {
        return userAccount;
    }

    public SubscriptionRequest setUserAccountList(List<String> userAccount)
    {
        // Stores the caller's list object itself, so later changes the caller makes to that list
        // show up in this message.
        this.userAccount = userAccount;
        return this;
    }

    // userAccount

    public String getUserAccount(int index)
    {
        // Returns null when there is no list at all, but an index outside a non-null list still
        // throws IndexOutOfBoundsException.
        return userAccount == null ? null : userAccount.get(index);
    }

    public int getUserAccountCount()
    {
        return userAccount == null ? 0 : userAccount.size();
    }

    public SubscriptionRequest addUserAccount(String userAccount)
    {
        // Creates the list on first add. After mergeFrom the list is an unmodifiable view or the
        // shared empty list, so add throws UnsupportedOperationException there.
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

    public SubscriptionRequest setMaxItems(Integer maxItems)
    {
        this.maxItems = maxItems;
        return this;
    }

    // allAccounts

    public Boolean getAllAccounts()
    {
        return allAccounts;
    }

    public SubscriptionRequest setAllAccounts(Boolean allAccounts)
    {
        this.allAccounts = allAccounts;
        return this;
    }

    // includeAutomationOrders

    public Boolean getIncludeAutomationOrders()
    {
        return includeAutomationOrders;
    }

    public SubscriptionRequest setIncludeAutomationOrders(Boolean includeAutomationOrders)
    {
        this.includeAutomationOrders = includeAutomationOrders;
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

    public Schema<SubscriptionRequest> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public SubscriptionRequest newMessage()
    {
        return new SubscriptionRequest();
    }

    public Class<SubscriptionRequest> typeClass()
    {
        return SubscriptionRequest.class;
    }

    public String messageName()
    {
        return SubscriptionRequest.class.getSimpleName();
    }

    public String messageFullName()
    {
        return SubscriptionRequest.class.getName();
    }

    public boolean isInitialized(SubscriptionRequest message)
    {
        return
            message.maxItems != null;
    }

    public void mergeFrom(Input input, SubscriptionRequest message) throws IOException
    {
        try
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 2:
                        // Each wire occurrence of field 2 adds one string. If an earlier merge has
                        // already made the list unmodifiable, this add throws.
                        if(message.userAccount == null)
                            message.userAccount = new ArrayList<String>();
                        message.userAccount.add(input.readString());
                        break;

                    case 4:
                        message.maxItems = input.readUInt32();
                        break;

                    case 5:
                        // readBool returns a primitive that autoboxes to Boolean.TRUE or
                        // Boolean.FALSE, never to the DEFAULT object.
                        message.allAccounts = input.readBool();
                        break;

                    case 6:
                        message.includeAutomationOrders = input.readBool();
                        break;

                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }
        finally
        {
            // Runs even when reading throws, so a partly read list is still wrapped. A message
            // with no accounts ends up with an empty list rather than null.
            if(message.userAccount != null)
                message.userAccount = Collections.unmodifiableList(message.userAccount);
            else
                message.userAccount = Collections.emptyList();
        }
    }

    public void writeTo(Output output, SubscriptionRequest message) throws IOException
    {
        if(message.userAccount != null)
        {
            for(String userAccount : message.userAccount)
            {
                // Null entries are skipped. The true argument marks field 2 as repeated, giving
                // each string its own occurrence.
                if(userAccount != null)
                    output.writeString(2, userAccount, true);
            }
        }

        // maxItems is the only required field. When it is null, any account strings have already
        // been written before the exception is thrown.
        if(message.maxItems == null)
            throw new UninitializedMessageException(message);
        output.writeUInt32(4, message.maxItems, false);

        // Reference comparison: only the DEFAULT object itself is left out, while any other
        // Boolean, including an equal false, is written.
        if(message.allAccounts != null && message.allAccounts != DEFAULT_ALL_ACCOUNTS)
            output.writeBool(5, message.allAccounts, false);

        if(message.includeAutomationOrders != null && message.includeAutomationOrders != DEFAULT_INCLUDE_AUTOMATION_ORDERS)
            output.writeBool(6, message.includeAutomationOrders, false);

    }

    /**
     * Numbers 1 and 3 have no field here and yield null, as in mergeFrom, where they fall through
     * to handleUnknownField.
     */
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 2: return "userAccount";
            case 4: return "maxItems";
            case 5: return "allAccounts";
            case 6: return "includeAutomationOrders";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // A name that is unknown or null maps to 0, the number mergeFrom treats as the end of the
        // message.
        return number == null ? 0 : number.intValue();
    }

    private static final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();
    static
    {
        __fieldMap.put("userAccount", 2);
        __fieldMap.put("maxItems", 4);
        __fieldMap.put("allAccounts", 5);
        __fieldMap.put("includeAutomationOrders", 6);
    }

}
