/*
 * Holds one error message with its text, record and field names, message set and number, style
 * bits and title. Values are set through setters after construction and read back through matching
 * getters.
 */
package psft.pt8.jb;

public class ErrorItem implements JBConstants
{

  /**
   * Strings start empty and numbers at zero, so getters return null only when null was passed in.
   */
  private String text =  "";
  private String record = "";
  private String field = "";
  private int msgSet=0;
  private int msgNum=0;
  private int styleBits=0;
  private String title="";

  public ErrorItem()
  {

  }

  public ErrorItem(String text)
  {
    this.text = text;

  }

  public void setText(String text)
  {
    this.text = text;
  }

  public void setRecord(String record)
  {
    this.record = record;
  }

  public void setField(String field)
  {
    this.field = field;
  }

  public void setMsgSet(int msgSet)
  {
    this.msgSet = msgSet;
  }

  public void setMsgNum(int msgNum)
  {
    this.msgNum = msgNum;
  }

  public void setStyleBits(int styleBits)
  {
    this.styleBits = styleBits;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }


  public String getText()
  {
    return text;
  }

  public String getRecord()
  {
    return record;
  }

  public String getField()
  {
    return field;
  }

  public int getMsgSet()
  {
    return msgSet;
  }

  public int getMsgNum()
  {
    return msgNum;
  }

  public int getStyleBits()
  {
    return styleBits;
  }

  public String getTitle()
  {
    return title;
  }
}
