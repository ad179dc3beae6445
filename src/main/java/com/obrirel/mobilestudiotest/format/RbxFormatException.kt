/*
 * Thrown by RbxFile.read and Lz4.decompress on unreadable input.
 */
package com.obrirel.mobilestudiotest.format

class RbxFormatException(msg: String) : Exception(msg)
