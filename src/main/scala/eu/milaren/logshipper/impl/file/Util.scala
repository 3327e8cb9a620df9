/*
 * Names numbered data files in a directory, lists and sorts their numbers, hashes records with
 * SHA1, and packs a file number and an offset in that file into one Long. fileWithNumber and
 * isLogFile agree on the eight-hex-digit ".lsh" name form, so fileNumbers finds exactly what
 * fileWithNumber creates.
 */
package eu.milaren.logshipper.impl.file

import java.io.File
import java.security.MessageDigest

private[file] object Util {
  private val dataFileRegex = "^[0-9a-fA-F]{8}\\.lsh$"
  private val hashAlgo = "SHA1"
  val lastAckFilename = "last-acked"
  val hashLength: Int = MessageDigest.getInstance(hashAlgo).getDigestLength

  def fileWithNumber(directory: File, number: Int): File = {
    // Zero-padded lowercase hex, so number 255 gives "000000ff.lsh", which dataFileRegex accepts.
    new File(directory, f"$number%08x.lsh")
  }

  def isLogFile(file: File): Boolean = {
    file.getName.matches(dataFileRegex)
  }

  def fileNumbers(directory: File): Seq[Int] = {
    directory.listFiles
      .filter(isLogFile)
      .map(file => Integer.parseInt(file.getName.split("\\.")(0), 16))
      .sorted
  }

  def recordHash(record: Array[Byte]): Array[Byte] = {
    MessageDigest.getInstance(hashAlgo).digest(record)
  }

  def packPosition(fileNumber: Int, filePosition: Int): Long = {
    (fileNumber.toLong << 32) | (filePosition.toLong & 0xFFFFFFFFL)
  }

  def unpackPosition(position: Long): (Int, Int) = {
    val fileNumber = (position >> 32).toInt
    // toInt keeps only the low 32 bits, which undoes the mask applied in packPosition.
    val filePosition = position.toInt
    (fileNumber, filePosition)
  }

}
