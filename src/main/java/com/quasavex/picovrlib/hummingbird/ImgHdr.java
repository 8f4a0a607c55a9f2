/*
 * Header fields read from an image file; length is static and shared.
 */
package com.quasavex.picovrlib.hummingbird;

public class ImgHdr    
{    
 
        long version = -1;      
          
        static long length = -1;    
  
        long romVersion = -1;    
  
        byte[] uid = new byte[4];
}
