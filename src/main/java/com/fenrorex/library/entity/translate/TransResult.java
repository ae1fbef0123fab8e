package com.fenrorex.library.entity.translate;

public class TransResult {
    private int index;

    private String from;
    private String to;
    /**
     * 错误代码，当该字段非0时表示出错。
     */
    private Integer error_code;
    /**
     * 错误消息，当error_code非0时，该字段为错误原因。
     */
    private String error_msg;
    /**
     * 翻译结果，调用出错时，该字段无内容。
     */
    private Result[] trans_result;
    public TransResult(){

    }

    /**
     * A null argument throws NullPointerException. The Result array is shared rather than copied,
     * so setDstText on either object works on the same first element.
     */
    public TransResult(TransResult result){
        index = result.index;
        from = result.from;
        to = result.to;
        error_code = result.error_code;
        error_msg = result.error_msg;
        trans_result = result.trans_result;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * 错误代码，当该字段非0时表示出错。
     */
    public Integer getError_code() {
        return error_code;
    }

    public void setError_code(Integer error_code) {
        this.error_code = error_code;
    }

    /**
     * 错误消息，当error_code非0时，该字段为错误原因。
     */
    public String getError_msg() {
        return error_msg;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /**
     * 翻译结果，调用出错时，该字段无内容。
     */
    public Result[] getTrans_result() {
        return trans_result;
    }

    public void setTrans_result(Result[] trans_result) {
        this.trans_result = trans_result;
    }

    /**
     * Joins every src with no separator, so srcs "Hello" and "world" give "Helloworld". A null or
     * empty array gives an empty string.
     */
    public String getSrcText() {
        final int size = trans_result == null ? 0 : trans_result.length;
        StringBuffer sb = new StringBuffer();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                sb.append(trans_result[i].getSrc());
            }
        }
        return sb.toString();
    }

    public String getDstText() {
        final int size = trans_result == null ? 0 : trans_result.length;
        StringBuffer sb = new StringBuffer();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                sb.append(trans_result[i].getDst());
            }
        }
        return sb.toString();
    }
    /**
     * Only the first element takes the new text, and later elements keep theirs. With dsts "A" and
     * "B", setDstText("C") makes getDstText return "CB". Does nothing when the array is null or
     * empty.
     */
    public void setDstText(String text) {
        final int size = trans_result == null ? 0 : trans_result.length;
        if (size > 0) {
            trans_result[0].setDst(text);
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(getClass().getSimpleName());
        // A null error_code counts as success, the same as 0. Only the first result's src and dst
        // are printed.
        if (error_code == null || error_code == 0) {
            sb.append("{").append(" error_code : " + error_code);
            sb.append(" from = " + from).append(", to = " + to);
            if (trans_result == null || trans_result.length == 0) {
                sb.append(", trans_result = null.}");
            } else {
                sb.append(", src = " + trans_result[0].getSrc());
                sb.append(", dst = " + trans_result[0].getDst());
                sb.append(".}");
            }
        } else {
            sb.append("{error_code = ").append(error_code);
            sb.append(", error_msg = ").append(error_msg);
            sb.append(".}");
        }
        return sb.toString();
    }
}
