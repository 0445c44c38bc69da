package com.talbelor.w350.setting;

/**
 * Option list for the partition row (19). Its reply 40883 is routed to ActivitySelect.onReceive,
 * so the list, the send and the reply handling are all ActivitySelect's.
 */
public class ActivityPartitionSelect extends ActivitySelect {
}
