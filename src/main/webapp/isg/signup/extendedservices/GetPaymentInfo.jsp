<%-- the payment form as /GenericForm.fjsp draws it --%><jsp:include page="/GenericForm.fjsp"/>
