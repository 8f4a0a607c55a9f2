package com.quasavex.picovrlib.hummingbird;

public class ImgHdr    
{    
 
        long verion = -1;      
          
        /**
         * Static and shared: set by BleOTA.loadFile, read by ProgInfo.reset.
         */
        static long length = -1;    
  
        long rom_verion = -1;    
  
        byte[] uid = new byte[4];
}
