<%-- the popup form: GenericForm.fjsp's form without the frame --%><jsp:include page="/GenericForm.fjsp"/>
