/*
 * Splits a string into tokens on one delimiter character, one token per call, using a cursor that
 * moves past each token and the delimiter after it.
 */
package psft.pt8.auth;

/**
 *     Splits a string into tokens on a single delimiter character.
 *
 */
class SimpleTokenizer
{
  char chars[];
  char delim;
  int cur;

  public SimpleTokenizer(String source, char delim)
  {
     cur=0;
     chars=new char[source.length()];
     source.getChars(0,source.length(),chars,0);
     this.delim=delim;
  }

  public String nextToken()
  {
    int start=cur;
    String ret;

    while(cur<chars.length && chars[cur]!=delim)
    {
      cur++;
    }
    if((cur-start)!=0)
    {
      ret=new String(chars,start,cur-start);
    }
    else
    {
      ret=new String();
    }
    // Steps over the delimiter unless the input is used up, so "a\n" yields only "a" and no
    // trailing empty token; adjacent delimiters yield an empty token.
    if(hasMoreTokens())
    {
      cur++;
    }
    return ret;
  }

  public boolean hasMoreTokens()
  {
    return cur!=chars.length;
  }

}
