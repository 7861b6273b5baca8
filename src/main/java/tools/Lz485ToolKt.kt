package tools

/**
 * Top-level constant in package tools, holding the same text as CHANNELNAME.
 */
val TAG: String = "Lz485Tool"
