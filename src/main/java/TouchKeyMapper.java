 /**
  * Maps a touch point to a key code through three 60x40 rectangles spanning y 280 to 320: x 0 to
  * 60 gives -6, 60 to 120 gives 55, 180 to 240 gives -7, and anything else gives -100. Points on
  * rectangle edges fall outside.
  */
 public final class TouchKeyMapper
 {
     protected final int getKeyAt(int x, int y) {
         int keyCode = -100;
         if (isInRect(x, y, 60, 280, 60, 40)) {
             keyCode = 55;
         } else if (isInRect(x, y, 0, 280, 60, 40)) {
             keyCode = -6;
         } else if (isInRect(x, y, 180, 280, 60, 40)) {
             keyCode = -7;
         }
         return keyCode;
     }

 private static boolean isInRect(int x, int y, int rx, int ry, int rw, int rh)
    {
        if(x>rx&&x<rx+rw&&y>ry&&y<ry+rh)
        {
            return true;
        } else
        {
            return false;
        }
    }
}
