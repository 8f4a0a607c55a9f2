package com.quasavex.picovrlib.hummingbird;

public class ProgInfo    
{    
        long iBytes = 0;        // Number of bytes programmed    
          
        long iBlocks = 0;        // Number of blocks programmed
          
        long nBlocks = 0;        // Total number of blocks    
   
        void reset()    
        {    
                iBytes = 0;    
   
                iBlocks = 0;    
   
                // One block per 4 length units, so 16384 gives 4096 blocks. The unloaded value -1
                // gives 0.
                nBlocks = (short) (ImgHdr.length / BleOTA.HAL_FLASH_WORD_SIZE);    
        }    
}
