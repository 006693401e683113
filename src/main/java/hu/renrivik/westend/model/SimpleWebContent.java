/*
 * Holds a title and a content string; both start empty, but the constructor overwrites them, so
 * either may end up null.
 */
package hu.renrivik.westend.model;

public class SimpleWebContent {
	private String m_Content = "";
	private String m_Title = "";
			
	public SimpleWebContent(String title, String content) {
		this.m_Content = content;
		this.m_Title = title;
	}
	
	public String getContent() {
		return m_Content;
	}

	public void setContent(String content) {
		this.m_Content = content;
	}

	public String getTitle() {
		return m_Title;
	}

	public void setTitle(String title) {
		this.m_Title = title;
	}		
}
