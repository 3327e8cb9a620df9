/*
 * Reads and validates Swing text fields into typed Options, recording a message for each bad or
 * missing value. A Validation instance collects these messages while a form is read, and ifOk then
 * either shows them all in one error dialog or runs the given action. Timestamps are read with the
 * shared dateTimeParser from the package object. onChange separately reruns a block on every edit
 * of a field.
 */
package com.velnelio.gateway.broker.client.swing.util

import java.math.{BigDecimal => JBigDecimal}
import java.util.UUID
import javax.swing.event.{DocumentEvent, DocumentListener}
import javax.swing.JTextField

import eu.milaren.broker.model.MacAddress
import org.joda.time.ReadableInstant

import scala.collection.mutable.ArrayBuffer
import scala.util.control.Exception.allCatch
import scala.util.control.NonFatal

object Textbox {

  /**
   * The by-name block is evaluated again on each document event, whether text is inserted, removed
   * or its attributes change.
   */
  def onChange(at: JTextField)(what: => Unit) =
    at.getDocument.addDocumentListener( new DocumentListener {
      override def changedUpdate(e: DocumentEvent) = what
      override def removeUpdate(e: DocumentEvent) = what
      override def insertUpdate(e: DocumentEvent) = what
    } )

  class Validation {
    /**
     * Messages build up in call order and are never cleared here, so one instance serves a single
     * validation pass.
     */
    var errors = new ArrayBuffer[String]()

    /**
     * An empty field gives None without any message, which lets the optional getters skip blank
     * input.
     */
    def getText(from: JTextField) = from.getText match {
      case ""   => None
      case text => Some(text)
    }
    def getRequiredText(from: JTextField, error: String) = getText(from) match {
      case None => errors += error; None
      case ok => ok
    }
    def getInt(from: JTextField, error: String) = getText(from).flatMap { s =>
      try Some(Integer.parseInt(s))
      catch { case _: Exception => errors += error; None }
    }
    def getUuid(from: JTextField, error: String): Option[UUID] =
      getText(from).flatMap { s =>
        try Some(UUID.fromString(s))
        catch { case _: Exception => errors += error; None }
      }
    def getMacAddress(from: JTextField, error: String): Option[MacAddress] =
      getText(from).flatMap { addr => try Some(MacAddress.forString(addr))
                                      catch { case NonFatal(e) => errors += error; None } }
    def getDecimal(from: JTextField, error: String) = getText(from).flatMap { s =>
      try Some[BigDecimal](new JBigDecimal(s))
      catch { case _: Exception => errors += error; None }
    }

    /**
     * Unparseable text records both messages, because getInt has already added error before
     * returning None.
     */
    def getRequiredInt(from: JTextField, requirement: String, error: String) =
      getInt(from, error) match {
        case None => errors += requirement; None
        case ok => ok
      }

    def getRequiredUuid(from: JTextField, requirement: String, error: String) =
      getUuid(from, error) match {
        case None => errors += requirement; None
        case ok => ok
      }

    /**
     * Splits on commas and trims each part, so "a , b" gives two ids. One bad id rejects the whole
     * list with a single error message, and blank input records only the requirement message.
     */
    def getRequiredUuids(from: JTextField, requirement: String, error: String): Option[Seq[UUID]] = {
      getText(from).toRight(requirement).right.flatMap { text =>
        allCatch.either( text.split(",").map(id => UUID.fromString(id.trim)).toSeq ).left.map(Function.const(error)(_))
      } match {
        case Left(error) => errors += error; None
        case Right(ids) => Some(ids)
      }
    }

    def getRequiredDecimal(from: JTextField, requirement: String, error: String) =
      getDecimal(from, error) match {
        case None => errors += requirement; None
        case ok => ok
      }

    def getRequiredTimestamp(from: JTextField, requirement: String, error: String) : Option[ReadableInstant] =
      getText(from) match {
        case None => errors += requirement; None
        // Only IllegalArgumentException is caught, and the parser reports a mismatched format by
        // throwing it.
        case Some(dt) => try Some(dateTimeParser.parseDateTime(dt))
                         catch { case _: IllegalArgumentException => errors += error; None }
      }

    def ifOk(block: => Unit) = {
      if(errors.nonEmpty) {
        // Each message becomes a bullet line under a heading. The dialog has no parent component.
        val lines = Seq("Validation errors:") ++ this.errors.toSeq.map(" \u2022 " + _)
        showError(null, "Validation error", lines.mkString("\n"))
      }
      else block
    }

  }

}
