/*
 * Appends one message to the frame's message line on the event thread, turning the text into HTML
 * lines joined by <BR> once a second message arrives.
 */
package com.st.stlinkupgrade.gui;

final class MessageAppender implements Runnable
{
    private String message;
    private MainFrame frame;

    MessageAppender(final MainFrame frame, final String message) {
        super();
        this.frame = frame;
        this.message = message;
    }

    @Override
	public final void run() {
        String text = this.frame.messageLabel.getText();
        if (text.equals("")) {
            this.frame.messageLabel.setText(this.message);
        }
        else {
            // The lines already wrapped are unwrapped first, as nested wrappers lose text.
            if (text.startsWith("<html>")) {
                // "<html>A<BR>B</html>" loses its 6- and 7-character tags, giving "A<BR>B", and a
                // new message C then yields "<html>A<BR>B<BR>C</html>".
                text = text.substring(6, text.length() - 7);
            }
            this.frame.messageLabel.setText(new StringBuilder("<html>").append(text).append("<BR>").append(this.message).append("</html>").toString());
        }
    }
}
