/*
 * Image button that shows an up, pressed or hover picture, each named by a source string held as a
 * widget property. setProperties reads the five strings and drops any loaded images, so the next
 * start call loads them again from the new sources; getProperties writes the same keys back. Mouse
 * enter and exit events set the hover flag that paint uses to pick a picture, falling back to the
 * up image whenever the down or hover image is absent.
 */
package marimba.tuner;

import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

import marimba.gui.ButtonWidget;
import marimba.persist.PropertyList;

public class HotButtonWidget extends ButtonWidget {
  Image upImg, downImg, overImg;
  String upSrc, overSrc, downSrc;
  String transmitter, channel;
  /**
   * True between a mouse-enter and a mouse-exit event; only paint reads it.
   */
  boolean over;

  public void getProperties(PropertyList values) {
    super.getProperties(values);
    
    values.setString("up", upSrc, null);
    values.setString("down", downSrc, null);
    values.setString("over", overSrc, null);
    values.setString("transmitter", transmitter, null);
    values.setString("channel", channel, null);
  }

  public void setProperties(PropertyList values) {
    super.setProperties(values);
    
    upSrc = values.getString("up", null);
    downSrc = values.getString("down", null);
    overSrc = values.getString("over", null);
    transmitter = values.getString("transmitter", null);
    channel = values.getString("channel", null);

    // Cleared so that start reloads every image from the new sources instead of keeping the old
    // pictures.
    upImg = downImg = overImg = null;
  }

  public void start() {
    Toolkit tk = Toolkit.getDefaultToolkit();
    
    if (upImg == null && upSrc != null) {
      upImg = getImage(upSrc);
      // Only the up image is prepared with this widget as its observer; the down and over images
      // load with no observer.
      tk.prepareImage(upImg, -1, -1, this);
    }

    if (downImg == null && downSrc != null) {
      downImg = getImage(downSrc);
      tk.prepareImage(downImg, -1, -1, null);
    }

    if (overImg == null && overSrc != null) {
      overImg = getImage(overSrc);
      tk.prepareImage(overImg, -1, -1, null);
    }
  }
  
  public void paint(Graphics g) {
    // With no up image nothing is drawn at all, even if a down or over image exists.
    if (upImg == null) return;
    
    if (down) {
      g.drawImage((downImg != null) ? downImg : upImg, 0, 0, this);
    } else {
      g.drawImage((over && overImg != null) ? overImg : upImg, 0, 0, this);
    }
  }
  
  public boolean handleEvent(Event evt) {
    switch(evt.id) {
    case Event.MOUSE_ENTER:
      over = true;
      repaint();
      return true;
      
    case Event.MOUSE_EXIT:
      over = false;
      repaint();
      return true;
    }
    
    return super.handleEvent(evt);
  }

  public void paramString(StringBuffer sb) {
    super.paramString(sb);

    // The up source is always appended, so an unset one prints as null; down and over appear only
    // when set.
    sb.append(",up="); sb.append(upSrc);
    if (downSrc != null) {
      sb.append(",down="); sb.append(downSrc);
    }
    if (overSrc != null) {
      sb.append(",over="); sb.append(overSrc);
    }
  }
}
