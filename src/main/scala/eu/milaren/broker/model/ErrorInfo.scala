package eu.milaren.broker.model

object ErrorInfo {
  private[broker] case class Impl(group: ErrorGroup, code: ErrorCode, clientMessage: String, internalMessage: String) extends ErrorInfo {
    override def toString: String =
      s"Error[$group/$code](client message $clientMessage, internal message $internalMessage)"
  }

  private def sanitize(message: String) = message.replace('\u0000', '0')

  def apply(group: ErrorGroup, code: ErrorCode, clientMessage: String, internalMessage: String): ErrorInfo = Impl(
      group = group,
      code = code,
      clientMessage = sanitize(clientMessage),
      internalMessage = sanitize(internalMessage)
    )

  def safe(group: ErrorGroup, code: ErrorCode, message: String): ErrorInfo = apply(group, code, message, message)

  def unsafe(group: ErrorGroup, code: ErrorCode, message: String): ErrorInfo = apply(group, code, ErrorCode.UNSAFE_CLIENT_REJECT, message)

  def default(group: ErrorGroup, code: ErrorCode): ErrorInfo = apply(group, code, code.clientMessage, code.defaultMessage)

  def detailed(group: ErrorGroup, code: ErrorCode, internalMessage: String): ErrorInfo = apply(group, code, code.clientMessage, internalMessage)
}

trait ErrorInfo {
  def group: ErrorGroup
  def code: ErrorCode
  def clientMessage: String
  def internalMessage: String
}
