// Stand-in for Facebook SDK: an empty Graph response.
package com.facebook;

public class GraphResponse {
}
