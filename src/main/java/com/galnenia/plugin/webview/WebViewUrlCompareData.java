/*
 * Holds one registered URL pattern and its match mode, and tests URLs against it.
 */
package com.galnenia.plugin.webview;

class WebViewUrlCompareData
{
	public WebViewUrlCompareData( String registerUrl, int compareType )
	{
		m_compareURL	= registerUrl;
		m_compareType	= compareType;
	}
	
	public boolean Compare( String url )
	{
		boolean retValue = false;
		
		// URLチェック
		do
		{
			if( url == null )
			{
				break;
			}
			
			// 文字比較
			switch( m_compareType )
			{
				case 1 :	// 完全一致
					retValue = url.equals( m_compareURL );
					break;

				case 2 :	// 前方一致
					retValue = url.startsWith( m_compareURL );
					break;
					
				case 3 :	// 後方一致
					retValue = url.endsWith( m_compareURL );
					break;
					
				case 4 :	// 正規表現
					retValue = url.matches( m_compareURL );
					break;
			}
		} while( false );
		
		return retValue;
	}
	
	/**
	 * Matches by value: the pattern (compared null-safely) and the type must both be equal.
	 */
	public boolean Equal( String otherURL, int otherType )
	{
		return ( java.util.Objects.equals( m_compareURL, otherURL ) && m_compareType == otherType );
	}
	
	private String m_compareURL;
	private int m_compareType;
}
