package com.beltarel.romin.linkedin;

import java.io.Serializable;

/**
 * The token a LinkedIn session holds (see LISession).
 */
public class AccessToken implements Serializable {
}
