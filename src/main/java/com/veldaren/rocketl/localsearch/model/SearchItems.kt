package com.veldaren.rocketl.localsearch.model

import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.customcontent.sms.model.SmsMessage
import com.veldaren.rocketl.localsearch.base.SearchFeedItem

/** A keyword searched before and the page it opened. */
data class HistorySuggestionItem(val historyKeyword: String, val historyUrl: String) : SearchFeedItem

/** A web suggestion; a url starting with "Search for" searches [text]. */
data class SuggestionItem(val text: String, val url: String) : SearchFeedItem

/** One of the messenger's own places offered for a keyword query; url names the place. */
data class MessengerInAppSearchOptionsItem(val url: String, val text: String, val icon: Int) : SearchFeedItem

/** A message found by a search, with its conversation. */
class SmsSearchItem(val message: SmsMessage, val thread: SMSThread) : SearchFeedItem
