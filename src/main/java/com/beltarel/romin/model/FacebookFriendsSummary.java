package com.beltarel.romin.model;

import java.io.Serializable;

/**
 * The "summary" object of Facebook's friends reply.
 */
public class FacebookFriendsSummary implements Serializable {
}
