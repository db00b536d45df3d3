import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PageBrowser extends Thread implements CommandListener
{
  private String baseUrl = Config.baseUrl;
  private String pageUrl;
  private byte[] responseBytes;
  private byte[] savedBytes;
  private int responseLength;
  int loadState = 0;
  private String[][] pageLines;
  String[] pageLinks;
  private int postId = 1000;
  private int boardId = 33;
  private boolean hasSavedPage;
  private TextBox inputBox;
  private int errorCount = 0;
  private int cursorIndex;
  private int scrollOffset;
  private int savedCursorIndex;
  private int savedScrollOffset;
  private int savedResponseLength;
  private int unusedCounter = 0;
  private int unusedFlag = 0;
  private int selectionColor = 0xa175e8;     
  private int linkBorderColor = 0x351a77;
  private int linkColor = 0xffff00;
  private int blackColor = 0;
  private int textColor = 0xffffff;

  private int boxX;
  private int boxY;
  private int boxWidth;
  private int boxHeight;

  private static Font font;
  private int lineHeight;
  private int linesPerPage;

  public PageBrowser(Font textFont, int x, int y, int width, int height, String title)
  {
	font = textFont;
	this.boxX = x;
	this.boxY = y; 
	this.boxWidth = width-5; 
	this.boxHeight = height; 

	this.lineHeight = (font.getHeight() + 4);
	this.linesPerPage = (height / this.lineHeight);

	this.cursorIndex = 0;
	
  } 
  
  private int findLineIndex(int row){
  	int i = 0;
  	for (int j = 0; j < this.pageLines.length; ++j) {
  		i += this.pageLines[j].length;
  		if (i >= row) {
  			return j;
  		}
  	}  
  	return i;
  }
  
  public final void onSelect()
  {
    if ((this.pageLinks == null) || (this.pageLinks[this.cursorIndex] == null)) {
    	return;
    }
    
    String str = this.pageLinks[this.cursorIndex].substring(0, 2);
    if (str.equals("0#"))
    {
      startFetch();
    }
    else
    {
      if (str.equals("1#"))
      {
    	this.inputBox = new TextBox("请输入内容", "", 48, TextField.ANY);
        Command submit = new Command("提交", Command.OK, 1);
        Command back = new Command("返回", Command.BACK, 1);
        this.inputBox.addCommand(submit);
        this.inputBox.addCommand(back);
        this.inputBox.setCommandListener(this);
        XMIDlet.display.setCurrent(this.inputBox);
      } else {
	      if (str.equals("9#"))
	      {
	      	this.loadState = 4;
	      } else {
	    	  if (str.equals("8#"))
	    	  {
	    	    restoreSavedPage();
	    	  } else {
	    		  if (str.equals("7#"))
		    	  {
	    			    XMIDlet.instance.openPlatformUrl(this.pageLinks[this.cursorIndex].substring(2, this.pageLinks[this.cursorIndex].length()));
		    	  } else {
			    	  if (str.equals("6#"))
			    	  {
			    		  this.pageLinks[this.cursorIndex] = null;
			    	  } else {
			          loadPage(this.pageLinks[this.cursorIndex], true);
		    	 }
	    	  }
	      }
	      }
      }
    }
  }
  public void commandAction(Command c, Displayable d){
      if (c.getLabel().equals("提交"))
      {
    	String param=this.pageLinks[this.cursorIndex].substring(2, this.pageLinks[this.cursorIndex].length());
        loadPage(param+"&txt="+escapeQueryValue(inputBox.getString()),true);
      }
        XMIDlet.display.setCurrent(XMIDlet.gameView); 
        return;
    }

  // 转义输入内容中的ASCII保留字符，非ASCII字符由urlEncode处理
  private static String escapeQueryValue(String text)
  {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      boolean unreserved = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '-' || c == '_' || c == '.' || c == '~';
      if (c < 128 && !unreserved)
      {
        buffer.append('%');
        if (c < 16)
          buffer.append('0');
        buffer.append(Integer.toHexString(c).toUpperCase());
      }
      else
      {
        buffer.append(c);
      }
    }
    return buffer.toString();
  }

  public final void scrollDown()
  {
    if ((this.pageLines != null) && (this.cursorIndex < this.pageLines.length - 1))
    {
      this.cursorIndex = (this.cursorIndex + 1);
      
    	int bottomLine = findLineIndex(this.linesPerPage + this.scrollOffset);  	
    	if (this.cursorIndex - bottomLine >= 0) {
    		this.scrollOffset += this.pageLines[this.cursorIndex].length;
    	}
    }
  }

  public final void scrollUp()
  {
    if ((this.pageLines != null) && (this.cursorIndex > 0))
    {
    	this.cursorIndex = (this.cursorIndex - 1);
    	
    	int topLine = findLineIndex(this.scrollOffset);  
    	if (this.cursorIndex <= topLine + 1) {
    		this.scrollOffset -= this.pageLines[this.cursorIndex].length;
    		if (this.scrollOffset < 0) {
        		this.scrollOffset = 0;
    		}
    	}
    }
  }

  public final synchronized void paint(Graphics g)
  {
	g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	g.setColor(0xc60bdb);
	g.fillRect(this.boxX-3, this.boxY-3, this.boxWidth+5, this.boxHeight+5);
	g.setColor(0x000000);
	g.drawRect(this.boxX-3, this.boxY-3, this.boxWidth+5, this.boxHeight+5);
	g.setColor(0xffffff);
	g.drawRect(this.boxX-2, this.boxY-2, this.boxWidth+3, this.boxHeight+3);
    g.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);

    int i = 0;
    int k = 0;
    int m = -1;
    int n = -1;
    
    if (this.pageLines != null)
    	for (int j = 0; j < this.pageLines.length; j++) {
    		for (int y = 0; y < this.pageLines[j].length; y++) {

    			if (i >= this.scrollOffset){
	    			if(j == this.cursorIndex){
	    				if(y == 0)
	    					n = k;
	    				if(y == this.pageLines[j].length-1)
	    					m = k;
	    				if(this.pageLinks[this.cursorIndex]!=null){
	    					g.setColor(selectionColor);
			  		        g.fillRect(0+this.boxX, 0+2+this.boxY+ k * this.lineHeight-1, this.boxWidth, this.lineHeight);
	    				}
		    			g.setColor(textColor);
	    			} else {
		    			if(this.pageLinks[j]==null)
		    				g.setColor(0);
		    			else
		    				g.setColor(linkColor);
	    			}
		    		if (this.pageLines[j][y] != null)
		    			g.drawString(this.pageLines[j][y], 0 + this.boxX + 5, 0 + this.boxY + 3 + k * this.lineHeight, 0);
		    		k++;
		    		if (k >= this.linesPerPage)
		    			break;
		    		if(y == this.pageLines[j].length-1){
		    			g.setColor(0xcccccc);
		    			g.drawLine(this.boxX+2, 0+2+this.boxY+ k * this.lineHeight-1, this.boxX+this.boxWidth-4, 0+2+this.boxY+ k * this.lineHeight-1);
		    		}
    			}
	    		i++;
    		}    		
    		if (k >= this.linesPerPage)
    			break;
    	}
    if(n>=0){
    	if(this.pageLinks[this.cursorIndex]==null){
    		g.setColor(0x000000);
	        g.drawRect(0+this.boxX+1, 0+2+this.boxY+ n * this.lineHeight, this.boxWidth-3, ((m-n)+1)*this.lineHeight);
    	} else {
    		g.setColor(linkBorderColor);
    		if(m<n)
    			m = n+this.pageLines[this.cursorIndex].length;
    		g.drawRect(0+this.boxX, 0+2+this.boxY+ n * this.lineHeight-2, this.boxWidth-1, ((m-n)+1)*this.lineHeight+2);
    		g.setColor(0xffffff);
        	g.drawRect(0+this.boxX+1, 0+2+this.boxY+ n * this.lineHeight-1, this.boxWidth-3, ((m-n)+1)*this.lineHeight);
    	}
    }
    
    if (this.loadState == 2)
    {
      g.setColor(0x000000);
      g.fillRect(this.boxX, this.boxY, this.boxWidth, this.lineHeight + 4);
      g.setColor(0xffff00);
      g.drawString("加载中...", this.boxX + 20, this.boxY + 2, 0);
    }
  }

  public final void loadPage(String path, boolean fullReload)
  {
	System.out.println("url="+path);
    if (fullReload)
      this.pageUrl = (this.baseUrl+urlEncode(path));
    else
      this.pageUrl = (this.baseUrl+path);
    startFetch();
  }

  private void startFetch()
  {
    this.loadState = 0;
    Thread fetchThread = new Thread(this);
    fetchThread.start();
  }  

  private static String urlEncode(String text)
  {
    char[] chars = new char[text.length()];
    text.getChars(0, text.length(), chars, 0);
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; (i < chars.length) && (chars[i] != 0); ++i)
    {
      char c = chars[i];
      if (c < 128)
      {
        buffer.append(chars[i]);
      }
      else if (c < 2048)
      {
        buffer.append("%").append(Integer.toHexString(0xC0 | 0x1F & c >> 6));
        buffer.append("%").append(Integer.toHexString(0x80 | 0x3F & c));
      }
      else if (c < 65536)
      {
        buffer.append("%").append(Integer.toHexString(0xE0 | 0xF & c >> 12));
        buffer.append("%").append(Integer.toHexString(0x80 | 0x3F & c >> 6));
        buffer.append("%").append(Integer.toHexString(0x80 | 0x3F & c));
      }
      else if (c < 2097152)
      {
        buffer.append("%").append(Integer.toHexString(0xF8 | 0x7 & c >> 18));
        buffer.append("%").append(Integer.toHexString(0x80 | 0x3F & c >> 12));
        buffer.append("%").append(Integer.toHexString(0x80 | 0x3F & c >> 6));
        buffer.append("%").append(Integer.toHexString(0x80 | 0x3F & c));
      }
    }
    return buffer.toString();
  }

  public final void run()
  {
    try
    {
      String str = this.pageUrl;
      if (this.responseBytes != null)
      {
        this.savedCursorIndex = this.cursorIndex;
        this.savedScrollOffset = this.scrollOffset;
        this.savedResponseLength = this.responseLength;
        this.savedBytes = new byte[this.responseBytes.length];
        System.arraycopy(this.responseBytes, 0, this.savedBytes, 0, this.savedBytes.length);
        this.hasSavedPage = true;
      }
      this.loadState = 2;
      if (str.indexOf("?") > 0)
    	str = str + "&fid=" + this.boardId + "&spid=" + this.postId+ "&uid=" + MenuScreen2.userId;
      else
        str = str + "?fid=" + this.boardId + "&spid=" + this.postId+ "&uid=" + MenuScreen2.userId;

	  HttpConnection connection = null;
	  InputStream stream = null;
	  int read = 0;
	  String server = "bbs.example:88";
	  System.out.println(str);
	  try {
          connection = (HttpConnection)Connector.open(str, Connector.READ_WRITE);
          connection.setRequestProperty("Connection", "Close");
          connection.setRequestProperty("X-Online-Host", server);
          stream = connection.openInputStream();
          int length = (int)connection.getLength();
          if (length == -1)
          {
	        length = 1024;
          }
          this.responseBytes = new byte[length];
          this.responseLength = 0;
          while ((read = stream.read()) != -1)
          {
        	if (connection.getResponseCode() != 200)
            {
              stream.close();
              connection.close();
              this.responseBytes = null;
              System.gc();
              onFetchResult(false, true);
              return;
            }
            this.responseLength += 1;
            this.responseBytes[this.responseLength - 1] = (byte) read;
            if (this.responseLength < length) {
                continue;
            }
            break;
          }
	      onFetchResult(true, true);
	      return;
	    }
	    catch (Exception e)
	    {
	      onFetchResult(false, true);
	      e.printStackTrace();
	      return;
	    }
	    finally
	    {
          if (stream != null)
            stream.close();
          if (connection != null)
        	connection.close();
          System.gc();
        }	      
    }
    catch (IOException e)
    {

    }
  }

  public final void restoreSavedPage()
  {
    if ((this.hasSavedPage) && (this.savedBytes != null))
    {
      this.responseBytes = new byte[this.savedBytes.length];
      System.arraycopy(this.savedBytes, 0, this.responseBytes, 0, this.responseBytes.length);
      this.cursorIndex = this.savedCursorIndex;
      this.scrollOffset = this.savedScrollOffset;
      this.responseLength = this.savedResponseLength;
      onFetchResult(true, false);
      this.hasSavedPage = false;
    }
  }

  private synchronized void onFetchResult(boolean success, boolean resetCursor)
  {
    if (success)
    {
      if (resetCursor)
      {
        this.cursorIndex = 0;
        this.scrollOffset = 0;
      }
      String text = decodeText(this.responseBytes, 0, this.responseLength);
      System.out.println(text);
      int i = text.indexOf("#");
      String countText = text.substring(0, i);
      int k = Integer.parseInt(countText);
      if (k < 0 || k > text.length() - i)
        throw new IllegalArgumentException(countText);
      this.pageLines = new String[k][1];
      this.pageLinks = new String[k];
      for (int line = 0; line < k; line++) {
    	  text = text.substring(i + 1, text.length());
    	  i = text.indexOf("\u0007");
    	  String temp = text.substring(0, i);
    	  this.pageLines[line] = GameCanvas.wrapText(temp, boxWidth - 20);
    	  int linkIndex = temp.indexOf("<link=");
    	  if(linkIndex>0){   	
    		  this.pageLinks[line] = temp.substring(linkIndex + 6, temp.length() - 1);  	 
        	  this.pageLines[line] = GameCanvas.wrapText(temp.substring(0, linkIndex), boxWidth - 15);
          }
      }
    } else {
      this.errorCount = this.errorCount + 1;
      if (this.errorCount == 1)
      {
        this.pageLines = new String[2][1];
        this.pageLinks = new String[2];
        this.pageLines[0][0] = "正在加载...";
        this.pageLines[1][0] = "[返回游戏]";
        this.pageLinks[1] = "9#";
        this.cursorIndex = 0;
        this.scrollOffset = 0;
        startFetch();
        return;
      } else {
	      this.pageLines = new String[3][1];
	      this.pageLinks = new String[3];
	      this.pageLines[0][0] = "加载失败！";
	      this.pageLines[1][0] = "[重新加载]";
	      this.pageLines[2][0] = "[返回游戏]";
	      this.pageLinks[1] = "0#";
	      this.pageLinks[2] = "9#";
	      this.cursorIndex = 1;
	      this.scrollOffset = 0;
      }
    }
    this.loadState = 1;
  }

  private static String decodeText(byte[] bytes, int offset, int length)
  {
    char[] chars = new char[length << 1];
    int i = 0;
    int j = 0;
    while (i < length)
      try
      {
        char c;
        if ((bytes[i] & 0x80) != 0)
        {
          if ((bytes[i] & 0x20) != 0)
          {
            c = (char)(((bytes[i] & 0xF) << 12) + (((bytes[(i + 1)] & 0x3F) << 6) + (bytes[(i + 2)] & 0x3F)));
            i += 3;
          }
          else
          {
            c = (char)(((bytes[i] & 0x1F) << 6) + (bytes[(i + 1)] & 0x3F));
            i += 2;
          }
        }
        else if ((bytes[i] == '\\') && (bytes[(i + 1)] == 'n'))
        {
          c = '\n';
          i += 2;
        }
        else
        {
          c = (char)bytes[i];
          i++;
        }
        chars[(j++)] = c;

      }
      catch (Exception e)
      {
        // 数据末尾的字符不完整，结束解码
        break;
      }
    return new String(chars, 0, j);
  } 
}
