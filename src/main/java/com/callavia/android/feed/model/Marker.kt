/*
 * One marker read from a reply: id, title and time, all strings.
 */
package com.callavia.android.feed.model

data class Marker(val id: String, val title: String, val time: String)
