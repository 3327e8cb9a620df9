/*
 * A Swing window that gathers the fields of one order, checks them and passes the result to the
 * `place` function given to the constructor. Each order type and duration choice is an object that
 * knows which text fields it needs and how to turn them into a model value. Listeners on the two
 * selectors enable only the fields the current choice reads. Pressing Place runs every check
 * through one Textbox.Validation, calls `place` only inside `ifOk`, then hides the window; reset()
 * gives the next order a new id.
 */
package com.velnelio.gateway.broker.client.swing

import java.awt.event.{ActionEvent, ActionListener}
import java.util.UUID
import javax.swing._
import javax.swing.text.JTextComponent

import com.velnelio.gateway.broker.client.swing.util._
import eu.milaren.broker.client.model.PlaceParameters
import eu.milaren.broker.model._
import net.java.dev.designgridlayout.DesignGridLayout

class PlaceDialog(place: (Originator, String, UUID, BrokerAccount, String, PlaceParameters) => Unit) extends JFrame("New order") with FrameHelpers {

  /**
   * Kept between placements: every Place sends this same id until reset() replaces it.
   */
  private var id : UUID = UUID.randomUUID()

  private val brokerAccount = new JTextField
  private val brokerClientId = new JTextField

  /**
   * These objects are created when the selector below is built, but they read the text fields only
   * inside validate, which runs on Place after construction, so it does not matter that the fields
   * are declared further down.
   */
  private object types {
    case object Unknown extends PlaceDialog.ValueInput[OrderType] {
      def validate(validation: Textbox.Validation) = Some(OrderType.Unknown)
    }
    case object Market extends PlaceDialog.ValueInput[OrderType] {
      def validate(validation: Textbox.Validation) = Some(OrderType.Market)
    }
    case object Limit extends PlaceDialog.ValueInput[OrderType] {
      /**
       * getRequiredDecimal yields an Option, so a blank or non-numeric limit price gives None here
       * instead of a Limit value.
       */
      def validate(validation: Textbox.Validation) = validation.getRequiredDecimal(limitPrice, "Limit price is required" , "Limit price must be a number").map(OrderType.Limit.apply)
    }
    case object Stop extends PlaceDialog.ValueInput[OrderType] {
      def validate(validation: Textbox.Validation) = validation.getRequiredDecimal(stopPrice,  "Stop price is required" , "Stop price must be a number").map(OrderType.Stop.apply)
    }
    case object StopLimit extends PlaceDialog.ValueInput[OrderType] {
      def validate(validation: Textbox.Validation) =
        // Options chain in order: if the limit price fails, the stop price is never read, so only
        // the first missing price is checked in that pass.
        for {
          limitPrice <- validation.getRequiredDecimal(limitPrice, "Limit price is required" , "Limit price must be a number")
          stopPrice <- validation.getRequiredDecimal(stopPrice, "Stop price is required" , "Stop price must be a number")
        } yield OrderType.StopLimit(limitPrice, stopPrice)
    }
    case object Twap extends PlaceDialog.ValueInput[OrderType] {
      def validate(validation: Textbox.Validation) =
        for {
          pq <- validation.getRequiredDecimal(partQuantity, "Partial quantity is required" , "Partial quantity must be a number")
          // The qualifier names the text field; the generator's own `interval` is the parsed Int
          // passed on to Twap.
          interval <- validation.getRequiredInt(PlaceDialog.this.interval, "Place interval is required" , "Place interval must be a number")
        } yield OrderType.Twap(pq, interval)
    }

    case object Iceberg extends PlaceDialog.ValueInput[OrderType] {
      def validate(validation: Textbox.Validation) =
        for {
          limitPrice <- validation.getRequiredDecimal(PlaceDialog.this.limitPrice, "Limit price is required" , "Limit price must be a number")
          partQuantity <- validation.getRequiredDecimal(PlaceDialog.this.partQuantity,  "Partial quantity is required" , "Partial quantity must be a number")
        } yield OrderType.Iceberg(limitPrice, partQuantity)
    }

    case object TrailingStop extends PlaceDialog.ValueInput[OrderType] {
      /**
       * The second TrailingStop value is always None from this dialog; only the distance is
       * entered.
       */
      def validate(validation: Textbox.Validation) = validation.getRequiredDecimal(priceDistance, "Price distance is required" , "Price distance must be a number").map(distance => OrderType.TrailingStop(distance, None))
    }

  }

  /**
   * Shows the current id; reset() rewrites its text when the id changes.
   */
  private val idLabel = new CopyableLabel(id.toString)

  private val orderTypeSelector = Selector.of(
    types.Unknown,
    types.Market,
    types.Limit,
    types.Stop,
    types.StopLimit,
    types.Twap,
    types.Iceberg,
    types.TrailingStop
  )

  private val side = Selector.of(Side.Buy, Side.Sell)

  private val scheduleBehavior = Selector.of[ScheduleBehavior](
    ScheduleBehavior.Reject,
    ScheduleBehavior.Delay,
    ScheduleBehavior.AlwaysPlace
  )

  private val sourceSelector = Selector.of[OrderSource]

  private val macAddressEditor = new JTextField
  private val quantity = new JTextField
  private val limitPrice = new JTextField
  private val stopPrice = new JTextField
  private val cancelOnDisconnect = new JCheckBox("Cancel on disconnect")
  private val symbolEditor = new JTextField
  private val ocoGroupEditor = new JTextField
  private val ifDoneEditor = new JTextField

  private val milarenUserEditor = new JTextField
  private val milarenAccountEditor = new JTextField

  private val clientTag = new JTextField

  // TWAP:
  private val partQuantity = new JTextField
  private val interval = new JTextField

  // Trailing Stop
  private val priceDistance = new JTextField

  /**
   * The same pattern as the order types, but only GoodTillTime reads a field, the expiry in
   * gttExpiration; the rest always yield Some.
   */
  private object durations {
    case object Unknown extends PlaceDialog.ValueInput[OrderDuration] {
      def validate(validation: Textbox.Validation) = Some(OrderDuration.Unknown)
    }
    case object Day extends PlaceDialog.ValueInput[OrderDuration] {
      def validate(validation: Textbox.Validation) = Some(OrderDuration.Day)
    }
    case object ImmediateOrCancel extends PlaceDialog.ValueInput[OrderDuration] {
      def validate(validation: Textbox.Validation) = Some(OrderDuration.ImmediateOrCancel)
    }
    case object FillOrKill extends PlaceDialog.ValueInput[OrderDuration] {
      def validate(validation: Textbox.Validation) = Some(OrderDuration.FillOrKill)
    }
    case object GoodTillCancel extends PlaceDialog.ValueInput[OrderDuration] {
      def validate(validation: Textbox.Validation) = Some(OrderDuration.GoodTillCancel)

      override def toString: String = "GoodTillCancel"
    }
    case object GoodTillTime extends PlaceDialog.ValueInput[OrderDuration] {
      def validate(validation: Textbox.Validation) = validation.getRequiredTimestamp(gttExpiration, "Order duration expiry is required" , "Order duration expiry must be a valid timestamp").map(expiration => OrderDuration.GoodTillTime(expiration))
    }
    case object AtTheOpening extends PlaceDialog.ValueInput[OrderDuration] {
      def validate(validation: Textbox.Validation) = Some(OrderDuration.AtTheOpening)
    }
    case object AtTheClose extends PlaceDialog.ValueInput[OrderDuration] {
      def validate(validation: Textbox.Validation) = Some(OrderDuration.AtTheClose)
    }
  }

  private val orderDurationTypeSelector = Selector.of(
    durations.Unknown,
    durations.Day,
    durations.ImmediateOrCancel,
    durations.FillOrKill,
    durations.GoodTillCancel,
    durations.GoodTillTime,
    durations.AtTheOpening,
    durations.AtTheClose
  )

  private val gttExpiration = new JTextField

  // Enables the control only while the selector shows one of the given values; text fields are cleared when disabled
  private def conditionallyEnable[A <: AnyRef](control: JComponent, selector: Selector[A], values: A*): Unit = {
    // Starts disabled and changes only when the selector fires an action, so a field stays off
    // until the user picks a choice that needs it.
    control.setEnabled(false)

    selector.addActionListener(new ActionListener {
      override def actionPerformed(e: ActionEvent): Unit = {
        // Case objects are singletons, so contains matches the selected choice by equality with
        // the listed objects.
        if (values.contains(selector.get)) {
          control.setEnabled(true)
        } else {
          control.setEnabled(false)
          control match {
            // Clearing stops text from an earlier choice from lingering, e.g. switching from Limit
            // to Market empties the limit price.
            case t: JTextComponent => t.setText("")
            case _ =>
          }
        }
      }
    })
  }

  {
    import durations._
    import types._

    // Each line lists the choices whose validate reads that field; Iceberg reads both limit price
    // and partial quantity, so it appears on two lines.
    conditionallyEnable(gttExpiration, orderDurationTypeSelector, GoodTillTime)
    conditionallyEnable(limitPrice, orderTypeSelector, Limit, StopLimit, Iceberg)
    conditionallyEnable(stopPrice, orderTypeSelector, Stop, StopLimit)
    conditionallyEnable(partQuantity, orderTypeSelector, Twap, Iceberg)
    conditionallyEnable(interval, orderTypeSelector, Twap)
    conditionallyEnable(priceDistance, orderTypeSelector, TrailingStop)
  }

  // Closing from the title bar disposes the window, while Place and Escape only hide it.
  setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)

  {
    // Each grid(label).add(component) pair forms one labelled column, and most rows hold three
    // such pairs.
    val layout = new DesignGridLayout(getContentPane)

    layout.row.grid(label("ID:")).add(idLabel)

    layout.row
      .grid(label("Milaren user:")).add(milarenUserEditor)
      .grid(label("Milaren account:")).add(milarenAccountEditor)
      .grid(label("Source:")).add(sourceSelector)

    layout.row()
      .grid(label("Symbol:")).add(symbolEditor)
      .grid(label("Side:")).add(side)
      .grid(label("Quantity:")).add(quantity)

    layout.row()
      .grid(label("Order type:")).add(orderTypeSelector)
      .grid(label("Limit price:")).add(limitPrice)
      .grid(label("Stop price:")).add(stopPrice)

    layout.row()
      .grid(label("Order duration:")).add(orderDurationTypeSelector)
      .grid(label("GTT expiration (UTC):")).add(gttExpiration)
      .grid(label("Client tag:")).add(clientTag)

    layout.row()
      .grid(label("Order partial quantity:")).add(partQuantity)
      .grid(label("Place interval (ms):")).add(interval)
      .grid(label("Price distance:")).add(priceDistance)

    section(layout, "Broker account")

    layout.row
      .grid(label("Name:")).add(brokerAccount)
      .grid(label("Client ID:")).add(brokerClientId)
      .grid()

    section(layout, "Automation")

    layout.row
      .grid(label("Schedule behavior:")).add(scheduleBehavior)
      .grid(label("OCO group:")).add(ocoGroupEditor)
      .grid(label("If Done parent ID:")).add(ifDoneEditor)

    layout.row().grid().add(cancelOnDisconnect)

    section(layout, "Auxiliary information")

    layout.row()
      .grid(label("MAC address:")).add(macAddressEditor)

    layout.emptyRow()

    layout.row.right().add(defaultButton(new AbstractAction("Place") {
      override def actionPerformed(e: ActionEvent): Unit = {
        // One Validation object is shared by every check below, and each getter returns an Option
        // for its field.
        val validation = new Textbox.Validation

        val milarenUser = validation.getRequiredText(milarenUserEditor, "Username is required")
        val milarenAccount = validation.getRequiredText(milarenAccountEditor, "Account is required")

        // The broker account name and client id are optional and are read with getText, not a
        // required check.
        val accountInfo = BrokerAccount(validation.getText(brokerAccount), validation.getText(brokerClientId))

        // All checks run before ifOk instead of stopping at the first bad field; duration and type
        // delegate to the chosen object's validate.
        val orderDuration = orderDurationTypeSelector.get.validate(validation)
        val orderType = orderTypeSelector.get.validate(validation)

        val instrument = validation.getRequiredText(symbolEditor, "Symbol is missing")

        val qty = validation.getRequiredDecimal(quantity, "Quantity is required", "Quantity must be a number")

        // An empty OCO group or If Done field is allowed; the message applies only to text that is
        // not a UUID.
        val ocoGroup = validation.getUuid(ocoGroupEditor, "OCO group must be a UUID")

        val ifDoneParentId = validation.getUuid(ifDoneEditor, "If Done parent ID must be a UUID")

        val macAddress = validation.getMacAddress(macAddressEditor, "MAC address have to be a correct mac address")

        // The get calls inside assume this block runs only when every required check above
        // produced a value.
        validation.ifOk {
          val originator = Originator(milarenUser.get, sourceSelector.get, macAddress = macAddress)

          // The dialog's current id is sent, so placing twice without reset() reuses it.
          place(
            originator,
            milarenAccount.get,
            id,
            accountInfo,
            instrument.get,
            PlaceParameters(
              qty.get,
              side.get,
              orderType.get,
              orderDuration.get,
              cancelOnDisconnect.isSelected,
              scheduleBehavior.get,
              ocoGroup,
              ifDoneParentId,
              clientTag = validation.getText(clientTag)
            )
          )

          // Hiding keeps every field's contents, so the dialog can be shown again with the same
          // values.
          setVisible(false)
        }
      }
    }))
  }
  // Escape hides the window without placing anything.
  onEscape(setVisible(false))
  // Sizes the window to the rows built above, so it must come after the layout block.
  pack()

  /**
   * Only the id changes; the text fields and selectors keep whatever was last entered.
   */
  def reset() = {
    id = UUID.randomUUID()
    idLabel.setText(id.toString)
  }

  /**
   * The conversion is implicit, but the layout code still calls it by name to make each label.
   */
  private implicit def label(text: String): JLabel = new JLabel(text)

}

object PlaceDialog {

  /**
   * validate returns None when the fields it reads fail their checks; choices that read no field
   * always return Some.
   */
  private trait ValueInput[A] {
    def validate(validation: Textbox.Validation): Option[A]
  }

}
